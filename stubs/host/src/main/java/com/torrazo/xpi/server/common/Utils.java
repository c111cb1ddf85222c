/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.xpi.server.common;

public final class Utils {

	private Utils() {
	}

	/**
	 * The blob's text type, decided from its bytes: "8" UTF-8 with its BOM, "U" Unicode (UTF-16
	 * with a BOM, or UTF-16LE without one), "A" ANSI text, "B" binary.
	 */
	public static String getBlobDataType(byte[] blob) {
		if (blob.length >= 3 && (blob[0] & 0xFF) == 0xEF && (blob[1] & 0xFF) == 0xBB && (blob[2] & 0xFF) == 0xBF)
			return "8";
		if (blob.length >= 2 && ((blob[0] & 0xFF) == 0xFF && (blob[1] & 0xFF) == 0xFE
				|| (blob[0] & 0xFF) == 0xFE && (blob[1] & 0xFF) == 0xFF))
			return "U";
		int zeroHigh = 0;
		boolean text = true;
		for (int i = 0; i < blob.length; i++) {
			int b = blob[i] & 0xFF;
			if (b == 0 && i % 2 == 1)
				zeroHigh++;
			else if (b < 0x20 && b != '\t' && b != '\r' && b != '\n')
				text = false;
		}
		if (blob.length % 2 == 0 && zeroHigh > 0 && zeroHigh * 2 >= blob.length / 2)
			return "U";
		return text && zeroHigh == 0 ? "A" : "B";
	}
}
