package com.torrazo.sdk.restClientConnector;

/**
 * One operation's outcome: the response body, the filtered response headers, the status line's
 * code and message, and whether the call succeeded.
 */
public class RestResult {

	private byte[] byteResult;
	private String headerParam;
	private String message;
	private Double statusCode;
	private boolean operationSuccess;

	public byte[] getByteResult() {
		return byteResult;
	}

	public void setByteResult(byte[] byteResult) {
		this.byteResult = byteResult;
	}

	/**
	 * Keeps a text result, such as the XML built from a multipart reply, as the body.
	 */
	public void setResult(String result) {
		this.byteResult = result == null ? null : result.getBytes();
	}

	public String getHeaderParam() {
		return headerParam;
	}

	public void setHeaderParam(String headerParam) {
		this.headerParam = headerParam;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Double getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Double statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isOperationSuccess() {
		return operationSuccess;
	}

	public void setOperationSuccess(boolean operationSuccess) {
		this.operationSuccess = operationSuccess;
	}
}
