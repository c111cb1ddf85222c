/*
 * Builds, for each Olingo request, an Apache HttpClient that offers the stored username and
 * password when the server asks for credentials, applies one timeout to connecting, to waiting for
 * a pooled connection and to reading, never retries a failed request, and limits TLS to the
 * protocol names listed in java/conf/tlsProtocols.dat under the directory given by the
 * com.torrazo.ibolt.home system property. The file is read again on every create call, so edits to
 * it apply to the next client built.
 */
package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.olingo.client.api.http.HttpClientException;
import org.apache.olingo.client.core.http.CloseableHttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * a wrapper class to the Olingo Http factory, which adds basic auth
 * credentials. 
 */
public class CustomeBasicAuthHttpClientFactory extends CloseableHttpClientFactory {

    /**
     * Fixed at construction and reused for every client this factory creates.
     */
    private final String username;
    private final String password;
    private final int requestTimeout;

    /**
     * timeOutMilliseconds is used unchanged for all three HTTP timeouts, so 30000 gives each of
     * them 30 seconds.
     */
    public CustomeBasicAuthHttpClientFactory(String username, String password,int timeOutMilliseconds) {
        this.username = username;
        this.password = password;
        requestTimeout =timeOutMilliseconds;
    }

    @Override
    public CloseableHttpClient create(final HttpMethod method, final URI uri) {
    	// Returning false for every IOException reports a failed request at once instead of
    	// sending it again.
    	final HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() 
		{
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
			{
				return false;
			}
		};
		Logger.logMessage(LogLevel.LEVEL_DEBUG,"magicxpi.component.oData.step", "In side:create(HttpMethod method, URI uri)");
		// If anything below throws, the error is logged and rethrown as HttpClientException, so
		// the request fails with its cause.
		CloseableHttpClient client = null;
		String[] tlsProtocols = null;
        try {
        	String filepath = System.getProperty("com.torrazo.ibolt.home");
        	Logger.logMessage(LogLevel.LEVEL_DEBUG,"magicxpi.component.oData.step", "FilePath=>"+filepath +"/java/conf/tlsProtocols.dat");
        	// Each line of the file becomes one enabled protocol name, in file order, and blank
        	// lines are kept as entries.
        	BufferedReader in = new BufferedReader(new FileReader(filepath +"/java/conf/tlsProtocols.dat"));
            String line = null;
            ArrayList<String> lines = new ArrayList<String>();  
            while((line = in.readLine()) != null)
                lines.add(line);
            in.close();
			tlsProtocols = lines.toArray(new String[lines.size()]);
			// default trust material is used to verify the server certificate
			SSLContext sslContext = new SSLContextBuilder()
					.build();
			// Passing null for cipher suites keeps the JVM's default suites, and the default
			// hostname verifier rejects a certificate whose names do not match the host.
			SSLConnectionSocketFactory connectionSocketFactory = new SSLConnectionSocketFactory(sslContext,
					tlsProtocols,
					null,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			
			CredentialsProvider provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			// AuthScope.ANY offers the same credentials to any host, port or realm that
			// challenges.
			provider.setCredentials(AuthScope.ANY, credentials);
			RequestConfig config = RequestConfig.custom().setConnectTimeout(requestTimeout)
					.setConnectionRequestTimeout(requestTimeout)
					.setSocketTimeout(requestTimeout)
					.build();
										
			client = HttpClients.custom().setDefaultCredentialsProvider(provider)
					.setDefaultRequestConfig(config)
					.setRetryHandler(myRetryHandler)
					.setSSLSocketFactory(connectionSocketFactory).build();
        } catch (Exception e) {
        	Logger.logMessage(LogLevel.LEVEL_ERROR,"magicxpi.component.oData.step", e.getMessage());
        	// create declares no checked exceptions, so the failure is wrapped in this unchecked
        	// type, which keeps the original cause.
        	throw new HttpClientException(e);
		}
        Logger.logMessage(LogLevel.LEVEL_DEBUG,"magicxpi.component.oData.step", "End of create(HttpMethod method, URI uri)");

        // Never null here, because every failure path above throws instead of returning.
        return client;
    }

}
