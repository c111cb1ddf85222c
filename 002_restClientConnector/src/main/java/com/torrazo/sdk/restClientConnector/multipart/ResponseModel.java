/*
 * Plain holder for two string properties, filename and filebyte, with getters and setters and no
 * validation.
 */
package com.torrazo.sdk.restClientConnector.multipart;

public class ResponseModel 
{
	private String filename;
	
	private String filebyte;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilebyte() {
		return filebyte;
	}

	public void setFilebyte(String filebyte) {
		this.filebyte = filebyte;
	}
}
