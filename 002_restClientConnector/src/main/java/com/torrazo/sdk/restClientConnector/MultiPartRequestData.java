package com.torrazo.sdk.restClientConnector;

/**
 * One part of a multipart request: its name and text, with the part type, content type and
 * encoding that FormParametersRequestInfo gives it.
 */
public class MultiPartRequestData extends RequestData {

	private String partType;
	private String contentType;
	private String encodingType;

	public String getPartType() {
		return partType;
	}

	public void setPartType(String partType) {
		this.partType = partType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}
}
