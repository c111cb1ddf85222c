/* Stand-in for the host's Olingo extension: no published Olingo version holds this class. */
package org.apache.olingo.client.core.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

/** An HttpClientFactory whose clients are CloseableHttpClients, closed when Olingo is done. */
public abstract class CloseableHttpClientFactory implements HttpClientFactory {

	@Override
	public abstract CloseableHttpClient create(HttpMethod method, URI uri);

	@Override
	public void close(HttpClient httpClient) {
		try {
			((CloseableHttpClient) httpClient).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
