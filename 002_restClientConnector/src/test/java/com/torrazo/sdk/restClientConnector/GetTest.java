/*
 * Drives the Get operation through StepHarness, a local HTTP server, and checks both what reached
 * the server and the outputs the step sets. The cases are a plain reply, multipart replies turned
 * into form XML with file parts saved to disk, a reply without parts, a secured multipart Get, a
 * 404, a timeout and StoreResultFile.
 */
package com.torrazo.sdk.restClientConnector;

import static com.torrazo.sdk.restClientConnector.StepHarness.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.sdk.restClientConnector.step.BusinessData;
import com.torrazo.sdk.restClientConnector.step.ResourceData;
import com.torrazo.sdk.restClientConnector.step.operation.Get;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetTest {

	/**
	 * A two-part reply with boundary B1: a text field, then a file part, closed by --B1--.
	 */
	private static final String MULTIPART_REPLY = "--B1\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
			+ "--B1\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\nBYTES\r\n--B1--\r\n";

	@Test
	void getSendsPathQueryAndHeadersAndFiltersReplyHeaders() throws Exception {
		try (StepHarness server = new StepHarness(exchange -> {
			exchange.getResponseHeaders().add("X-Total", "1");
			StepHarness.reply(exchange, 200, "application/json", "{\"id\":42}".getBytes());
		})) {
			server.payload = StepHarness.mapper("<id>42 a</id>", "");
			server.properties.put("QueryParameters", "expand:all#!#top:5");
			// Pairs are split on #!#, and the value keeps everything after the name's first colon,
			// so X-Since gets 10:30 whole.
			server.properties.put("HeaderParameters", "X-Tenant:acme#!#X-Since:10:30");
			server.properties.put("ResponseContentType", "application/json");
			server.properties.put("HeaderFilter", "X-Total");
			StepGeneralParams result = server.invoke("Get", "/items/{id}");

			assertEquals("/items/42 a", server.path);
			assertEquals("expand=all&top=5", server.query);
			assertEquals("acme", server.headers.getFirst("X-Tenant"));
			assertEquals("10:30", server.headers.getFirst("X-Since"));
			// ResponseContentType is sent as the Accept header.
			assertEquals("application/json", server.headers.getFirst("Accept"));
			assertEquals("true", out(result, "OperationSuccess"));
			assertEquals("200.0", out(result, "StatusCode"));
			assertEquals("{\"id\":42}", out(result, "StoreResultVar"));
			// Only the header named in HeaderFilter is reported, as name:value, with the name's
			// case as it arrives rather than as the filter gives it.
			assertEquals("X-total:1", out(result, "Header"));
		}
	}

	@Test
	void multipartReplyGivesFormXmlAndSavesFileParts(@TempDir Path project) throws Exception {
		try (StepHarness server = new StepHarness(200, "multipart/form-data; boundary=B1", MULTIPART_REPLY)) {
			server.properties.put("ResponseContentType", "multipart/form-data");
			server.env.put("PROJECT_DIR", project + "/");
			server.env.put("ServerId", "7");
			// File parts are saved under RestAttachments/Get in PROJECT_DIR, with a name starting
			// with ServerId and an underscore.
			String xml = out(server.invoke("Get", "/files"), "StoreResultVar");

			assertTrue(xml.contains("<ResponseBody><Form><note>hello</note><doc>" + project + "/RestAttachments/Get/7_"), xml);
			// Takes the saved path from the doc element; the file must hold exactly the part's
			// bytes.
			Path saved = Path.of(xml.replaceAll("(?s).*<doc>(.*)</doc>.*", "$1"));
			assertEquals("BYTES", Files.readString(saved));
		}
	}

	@Test
	void multipartReplyWithoutPartsIsReportedAsAFailure(@TempDir Path project) throws Exception {
		try (StepHarness server = new StepHarness(200, "multipart/form-data; boundary=B1", "no parts here")) {
			server.properties.put("ResponseContentType", "multipart/form-data");
			server.env.put("PROJECT_DIR", project + "/");
			StepGeneralParams result = server.invoke("Get", "/files");

			assertEquals("false", out(result, "OperationSuccess"));
			// A body without the B1 delimiter doesn't throw: the step reports failure, with the
			// parser's error in Message.
			assertTrue(out(result, "Message").contains("Missing start boundary"), out(result, "Message"));
		}
	}

	@Test
	void securedMultipartGetGoesToTheServerUrlPort(@TempDir Path project) throws Exception {
		try (StepHarness server = new StepHarness(200, "multipart/form-data; boundary=B1", MULTIPART_REPLY)) {
			server.resource.put("Security", "1");
			server.resource.put("User", "alice");
			server.resource.put("Password", "secret");
			server.properties.put("Security", "Yes");
			server.properties.put("ResponseContentType", "multipart/form-data");
			server.env.put("PROJECT_DIR", project + "/");
			StepGeneralParams params = server.params("Get", "/files");
			// Calls getMultipart directly, wrapping the resource and user properties as the step
			// would.
			RestResult result = new Get().getMultipart(new ResourceData(params.getResourceObject()), new BusinessData(params.getUserProperties()), params);

			assertTrue(result.isOperationSuccess());
			// With Security set to Yes, the user and password go out as a Basic Authorization
			// header.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()), server.headers.getFirst("Authorization"));
			assertTrue(new String(result.getByteResult()).contains("<note>hello</note>"), new String(result.getByteResult()));
		}
	}

	@Test
	void clientErrorGivesStatusAndServerMessage() throws Exception {
		try (StepHarness server = new StepHarness(404, "text/plain", "no such item")) {
			StepGeneralParams result = server.invoke("Get", "/items/9");

			assertEquals("false", out(result, "OperationSuccess"));
			assertEquals("404.0", out(result, "StatusCode"));
			// On a 404, the reply body becomes Message and the status becomes StatusCode, written
			// as a double's text.
			assertEquals("no such item", out(result, "Message"));
		}
	}

	@Test
	void slowServerGivesTimeout() throws Exception {
		try (StepHarness server = new StepHarness(exchange -> {
			try {
				// The handler sleeps past the one-second HTTPTimeout without replying; an
				// interrupt when the server stops ends it early.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		})) {
			server.env.put("HTTPTimeout", "1");
			SDKException e = assertThrows(SDKException.class, () -> server.invoke("Get", "/slow"));
			// A timeout is thrown as an SDKException with code 752 rather than reported through
			// OperationSuccess.
			assertEquals(752, e.getCode());
		}
	}

	@Test
	void storeResultFileWritesTheBody(@TempDir Path dir) throws Exception {
		try (StepHarness server = new StepHarness(200, "text/plain", "saved body")) {
			// The out folder doesn't exist in the fresh temp directory, so the step must create it
			// before writing the body.
			server.properties.put("StoreResultFile", dir.resolve("out/body.txt").toString());
			server.invoke("Get", "/body");

			assertEquals("saved body", Files.readString(dir.resolve("out/body.txt"), StandardCharsets.UTF_8));
		}
	}
}
