/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.ibolt.commons.util;

import java.util.Base64;

public final class IBBase64 {

	private IBBase64() {
	}

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}
}
