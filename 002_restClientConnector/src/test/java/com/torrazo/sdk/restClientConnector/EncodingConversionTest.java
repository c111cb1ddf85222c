/*
 * Writes an input file and runs EncodingTest.encodingConversion on it with an empty source
 * encoding. The output bytes must equal the same German text in the target encoding.
 */
package com.torrazo.sdk.restClientConnector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncodingConversionTest {

	private static final String TEXT = "Grüße, Straße\r\n";

	/**
	 * Writes the given byte order mark first, then the text in the given charset.
	 */
	private static byte[] bytes(byte[] bom, String charset) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bom);
		out.write(TEXT.getBytes(charset));
		return out.toByteArray();
	}

	private static byte[] convert(Path dir, byte[] input, String to) throws Exception {
		Files.write(dir.resolve("in.txt"), input);
		new EncodingTest().encodingConversion("", to, dir.resolve("in.txt").toString(), dir.resolve("out.txt").toString());
		return Files.readAllBytes(dir.resolve("out.txt"));
	}

	@Test
	void convertsUtf8WithBomUnicodeAndAnsiFiles(@TempDir Path dir) throws Exception {
		byte[] utf8Bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		byte[] unicodeBom = { (byte) 0xFF, (byte) 0xFE };
		// String.getBytes with UTF_16 writes its own big-endian mark, so the expected UTF-16
		// output has one; the UTF-8 output has none; and utf8_WithBOM adds a mark to the unmarked
		// ISO-8859-1 input.
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_16), convert(dir, bytes(utf8Bom, "UTF-8"), "UTF-16"));
		assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), convert(dir, bytes(unicodeBom, "UTF-16LE"), "UTF-8"));
		assertArrayEquals(bytes(utf8Bom, "UTF-8"), convert(dir, TEXT.getBytes(StandardCharsets.ISO_8859_1), "utf8_WithBOM"));
	}
}
