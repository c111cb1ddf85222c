/*
 * Runs HttpClientMultipart.multipartUpload against a harness server whose URL is passed through
 * the system property com.torrazo.multipart.url, while System.out is captured. It checks what the
 * server received and what was printed. The files the class names are created before the run and
 * deleted afterwards.
 */
package com.torrazo.sdk.restClientConnector.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.sdk.restClientConnector.StepHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class HttpClientMultipartTest {

	/**
	 * A field, because the handler lambda reads server.body and a local variable isn't assigned
	 * yet inside its own initializer.
	 */
	private StepHarness server;

	@Test
	void uploadsTwoFilesAndTwoFieldsAndPrintsTheNamesOfTheReply() throws Exception {
		// The file paths as written in the class (names relative to the working folder here).
		String constants = new String(HttpClientMultipart.class.getResourceAsStream("HttpClientMultipart.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		List<Path> files = new ArrayList<Path>();
		// The lazy match stops at the first .pdf or .jar after c:\Users. Each file gets text
		// naming its extension, so both files can be found in the body.
		for (Matcher m = Pattern.compile("c:\\\\Users[\\x20-\\x7e]+?\\.(pdf|jar)").matcher(constants); m.find();)
			files.add(Files.write(Paths.get(m.group()), ("content of " + m.group(1)).getBytes()));
		server = new StepHarness(exchange -> {
			// The harness stores the body before calling this handler, so server.body is the
			// current request's body. (.*) stops at the field value's CRLF.
			Matcher field = Pattern.compile("name=\"(?:first|last)_name\"\r\n\r\n(.*)\r\n").matcher(new String(server.body));
			// Arguments are evaluated left to right: the first match fills firstName and the
			// second fills lastName, and a missing match gives "".
			String reply = String.format("{\"firstName\":\"%s\",\"lastName\":\"%s\"}", field.find() ? field.group(1) : "", field.find() ? field.group(1) : "");
			StepHarness.reply(exchange, 200, "application/json", reply.getBytes());
		});
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("com.torrazo.multipart.url", server.resource.get("Server URL") + "/uploadfile");
		try {
			System.setOut(new PrintStream(printed, true));
			new HttpClientMultipart().multipartUpload();
		} finally {
			System.setOut(console);
			System.clearProperty("com.torrazo.multipart.url");
			// The server is closed before the assertions; the recorded body stays in the field.
			server.close();
			for (Path file : files)
				Files.delete(file);
		}
		// The assertions run after cleanup, so the files are deleted even when a check fails.
		assertEquals(2, files.size());
		String received = new String(server.body);
		assertTrue(received.contains("content of pdf") && received.contains("content of jar"), received);
		assertTrue(printed.toString().endsWith("First Name" + System.lineSeparator() + "Last Name" + System.lineSeparator()), printed.toString());
	}
}
