/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.xpi.sdk;

public class SDKException extends Exception {

	private final int code;

	public SDKException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
