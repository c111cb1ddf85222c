package com.torrazo.sdk.restClientConnector.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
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

	@Test
	void uploadsTwoFilesAndTwoFieldsAndPrintsTheNamesOfTheReply() throws Exception {
		// The file paths as written in the class (names relative to the working folder here).
		String constants = new String(HttpClientMultipart.class.getResourceAsStream("HttpClientMultipart.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		List<Path> files = new ArrayList<Path>();
		for (Matcher m = Pattern.compile("c:\\\\Users[\\x20-\\x7e]+?\\.(pdf|jar)").matcher(constants); m.find();)
			files.add(Files.write(Paths.get(m.group()), ("content of " + m.group(1)).getBytes()));
		StringBuilder received = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/uploadfile", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Matcher field = Pattern.compile("name=\"(?:first|last)_name\"\r\n\r\n(.*)\r\n").matcher(received);
			byte[] reply = String.format("{\"firstName\":\"%s\",\"lastName\":\"%s\"}", field.find() ? field.group(1) : "", field.find() ? field.group(1) : "").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("com.torrazo.multipart.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/uploadfile");
		try {
			System.setOut(new PrintStream(printed, true));
			new HttpClientMultipart().multipartUpload();
		} finally {
			System.setOut(console);
			System.clearProperty("com.torrazo.multipart.url");
			server.stop(0);
			for (Path file : files)
				Files.delete(file);
		}
		assertEquals(2, files.size());
		assertTrue(received.indexOf("content of pdf") > 0 && received.indexOf("content of jar") > 0, received.toString());
		assertTrue(printed.toString().endsWith("First Name" + System.lineSeparator() + "Last Name" + System.lineSeparator()), printed.toString());
	}
}
