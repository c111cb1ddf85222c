package com.torrazo.sdk.restClientConnector.multipart;

/**
 * The JSON reply to a multipart upload.
 */
public class Result {

	private String firstName;
	private String lastName;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
