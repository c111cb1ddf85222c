/*
 * Runs Delete and Head against a local StepHarness server. It checks the method, path and query
 * that reached the server, and the status, success flag, headers and body the step reports.
 */
package com.torrazo.sdk.restClientConnector;

import static com.torrazo.sdk.restClientConnector.StepHarness.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.xpi.sdk.step.StepGeneralParams;

import org.junit.jupiter.api.Test;

class DeleteHeadTest {

	@Test
	void deleteReachesTheResource() throws Exception {
		try (StepHarness server = new StepHarness(exchange -> StepHarness.reply(exchange, 204, "text/plain", new byte[0]))) {
			// The mapper's id element fills {id} in the path, and the QueryParameters pair
			// force:true becomes force=true.
			server.payload = StepHarness.mapper("<id>5</id>", "");
			server.properties.put("QueryParameters", "force:true");
			StepGeneralParams result = server.invoke("Delete", "/items/{id}");

			assertEquals("DELETE", server.method);
			assertEquals("/items/5", server.path);
			assertEquals("force=true", server.query);
			assertEquals("true", out(result, "OperationSuccess"));
			assertEquals("204.0", out(result, "StatusCode"));
		}
	}

	@Test
	void headGivesStatusAndHeadersWithoutBody() throws Exception {
		try (StepHarness server = new StepHarness(exchange -> {
			exchange.getResponseHeaders().add("X-Total", "3");
			// A length of -1 sends no body, so the step stores the text null as its result; the
			// header comes back spelled X-total.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		})) {
			StepGeneralParams result = server.invoke("Head", "/items");

			assertEquals("HEAD", server.method);
			assertEquals("200.0", out(result, "StatusCode"));
			assertTrue(out(result, "Header").contains("X-total:3"), out(result, "Header"));
			assertEquals("null", out(result, "StoreResultVar"));
		}
	}
}
