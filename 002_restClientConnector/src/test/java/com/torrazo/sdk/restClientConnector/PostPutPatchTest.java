/*
 * Checks that the REST step's Post, Put and Patch operations send the mapper payload's request
 * body to a local StepHarness server, and that the step reports the server's reply in its output
 * properties. Each test fills the harness's resource, properties and payload before calling
 * invoke, because params() copies those maps at call time. After the call, the test compares the
 * method, path, headers and body that the harness recorded for the last request.
 */
package com.torrazo.sdk.restClientConnector;

import static com.torrazo.sdk.restClientConnector.StepHarness.out;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class PostPutPatchTest {

	/**
	 * Each row gives the operation, the DesiredEncoding, the charset expected on the wire and any
	 * BOM expected in front. For example, the 14-character JSON text arrives as 28 UTF-16LE bytes
	 * for Unicode, and as 3 + 14 = 17 UTF-8 bytes for UTF-8 with BOM.
	 */
	@ParameterizedTest
	@CsvSource({ "Post, Unicode, UTF-16LE, ''", "Put, UTF-8 with BOM, UTF-8, \uFEFF", "Patch, Keep existing, UTF-8, ''" })
	void dataBlobReachesServerDecodedAndConverted(String operation, String encoding, String charset, String bom) throws Exception {
		try (StepHarness server = new StepHarness(201, "application/json", "{\"id\":7}")) {
			// The PathParameter child id=7 fills the {id} placeholder. The DataBlob holds the body
			// as Base64, which the step must decode before converting it.
			server.payload = StepHarness.mapper("<id>7</id>", "<DataBlob>" + Base64.getEncoder().encodeToString("{\"name\":\"pen\"}".getBytes()) + "</DataBlob>");
			server.properties.put("RequestContentType", "application/json");
			server.properties.put("DesiredEncoding", encoding);
			StepGeneralParams result = server.invoke(operation, "/items/{id}");

			// The step sends the operation name upper-cased as the HTTP method.
			assertEquals(operation.toUpperCase(), server.method);
			assertEquals("/items/7", server.path);
			assertArrayEquals((bom + "{\"name\":\"pen\"}").getBytes(charset), server.body);
			// StatusCode comes back as a number with a fraction part, so 201 reads as 201.0.
			assertEquals("201.0", out(result, "StatusCode"));
			assertEquals("{\"id\":7}", out(result, "StoreResultVar"));
		}
	}

	@Test
	void desiredEncodingWithoutCharsetPropertyNamesItInTheContentType() throws Exception {
		try (StepHarness server = new StepHarness(201, "application/json", "{\"id\":7}")) {
			server.payload = StepHarness.mapper("", "<DataBlob>" + Base64.getEncoder().encodeToString("{\"name\":\"pen\"}".getBytes()) + "</DataBlob>");
			server.properties.put("RequestContentType", "application/json");
			server.properties.put("DesiredEncoding", "UTF-8");
			// The harness gives Charset an empty value by default; removing it means the step gets
			// no Charset property at all.
			server.properties.remove("Charset");
			StepGeneralParams result = server.invoke("Post", "/items");

			// With no Charset property, the DesiredEncoding is appended to the RequestContentType.
			assertEquals("application/json;charset=UTF-8", server.headers.getFirst("Content-Type"));
			assertEquals("201.0", out(result, "StatusCode"));
		}
	}

	@Test
	void emptyDataBlobIsRefused() throws Exception {
		try (StepHarness server = new StepHarness(200, "text/plain", "")) {
			server.payload = StepHarness.mapper("", "<DataBlob></DataBlob>");
			SDKException e = assertThrows(SDKException.class, () -> server.invoke("Post", "/items"));
			// An empty DataBlob makes invoke throw code 751, rather than report the problem
			// through the output properties.
			assertEquals(751, e.getCode());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "Post", "Put", "Patch" })
	void multipartFormSendsTextAndFileParts(String operation, @TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "file content");
		try (StepHarness server = new StepHarness(200, "text/plain", "ok")) {
			// The doc field holds the file's full path; the step reads the file from there.
			server.payload = StepHarness.mapper("", "<Form>\n<note>hello</note>\n<doc>" + file + "</doc>\n</Form>");
			server.properties.put("RequestContentType", "multipart/form-data");
			// Each view names a form field, its part type, its content type and its encoding; doc
			// gets an empty encoding.
			server.properties.put("FormParametersRequestInfo", "<FormParametersRequestTabView><FormParameterRequestList>"
					+ view("note", "Text", "text/plain", "UTF-8") + view("doc", "File", "text/plain", "") + "</FormParameterRequestList></FormParametersRequestTabView>");
			StepGeneralParams result = server.invoke(operation, "/upload");

			String body = new String(server.body, StandardCharsets.UTF_8);
			// The boundary is chosen by the step, so only the prefix is checked.
			assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
			assertTrue(body.contains("name=\"note\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nhello\r\n"), body);
			// The file part carries only the file name, not the full path. It gets no charset
			// because its encoding is empty, and its bytes go out as binary.
			assertTrue(body.contains("name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nfile content\r\n"), body);
			assertEquals("true", out(result, "OperationSuccess"));
		}
	}

	/**
	 * The values are pasted into the XML unescaped, so they must not contain XML special
	 * characters.
	 */
	private static String view(String name, String partType, String contentType, String encoding) {
		return "<FormParameterRequestView><FormParameterRequestName>" + name + "</FormParameterRequestName><PartTypeElement>" + partType
				+ "</PartTypeElement><ContentTypeElement>" + contentType + "</ContentTypeElement><EncodingTypeElement>" + encoding
				+ "</EncodingTypeElement></FormParameterRequestView>";
	}
}
