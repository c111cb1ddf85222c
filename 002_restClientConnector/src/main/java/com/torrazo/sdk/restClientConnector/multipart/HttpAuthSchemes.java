/*
 * Contract for building an HttpClient that authenticates to a host with basic or digest
 * credentials.
 */
package com.torrazo.sdk.restClientConnector.multipart;

import org.apache.http.client.HttpClient;

public interface HttpAuthSchemes
{
	HttpClient	getBasicHttpClient(String userName, String password, String host);
	HttpClient	getDigestHttpClient(String userName, String password, String host);
}
