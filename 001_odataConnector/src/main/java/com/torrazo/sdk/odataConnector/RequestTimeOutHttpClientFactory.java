/*
 * Builds Olingo's Apache HTTP clients so that every request gets one timeout in milliseconds and
 * is never retried. The value passed to the constructor is kept, and each call to create builds a
 * fresh client from it, whatever the method or URI.
 */
package com.torrazo.sdk.odataConnector;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.olingo.client.core.http.CloseableHttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

/**
 * A {@link CloseableHttpClientFactory} implementation sets a request timeout.
 *
 */
public class RequestTimeOutHttpClientFactory extends CloseableHttpClientFactory {

    /**
     * One value in milliseconds, used for the connect, pool-lease and socket-read waits alike;
     * HttpClient treats zero as no limit.
     */
    private  final int requestTimeout;

    public RequestTimeOutHttpClientFactory(int timeOutMilliseconds) {
        requestTimeout = timeOutMilliseconds;
    }
    
	  @Override
	  public CloseableHttpClient create(HttpMethod method, URI uri) {

		  
		  // never retry a failed request
		  HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
				
				// Returning false for every IOException means a dropped connection fails at once,
				// so a request is never sent twice by the client itself.
				@Override
				public boolean retryRequest(IOException exception,
						int executionCount, HttpContext context) {

					return false;
				}
			};
			
		
	    // With 30000, each of the three phases may wait up to 30 seconds, so one request can take
	    // longer than 30 seconds in total.
	    final RequestConfig config =
	        RequestConfig.custom().setConnectTimeout(requestTimeout)
	            .setConnectionRequestTimeout(requestTimeout)
	            .setSocketTimeout(requestTimeout)
	            .build();

	    return HttpClientBuilder.create().setDefaultRequestConfig(config).setRetryHandler(myRetryHandler).build();
	  }
	}
