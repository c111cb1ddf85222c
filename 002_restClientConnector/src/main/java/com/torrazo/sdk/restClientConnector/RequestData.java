/*
 * Mutable holder that pairs a request name with its text; both start null and the setters store
 * any value without checks.
 */
package com.torrazo.sdk.restClientConnector;

public class RequestData {

	private String requestName;
	private String requesttext;
	
	public String getRequestName() {
		return requestName;
	}
	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}
	public String getRequesttext() {
		return requesttext;
	}
	public void setRequesttext(String requesttext) {
		this.requesttext = requesttext;
	}
}
