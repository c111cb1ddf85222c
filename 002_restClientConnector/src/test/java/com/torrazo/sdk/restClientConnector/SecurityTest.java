package com.torrazo.sdk.restClientConnector;

import static com.torrazo.sdk.restClientConnector.StepHarness.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.stubs.odataservice.ODataDemoService;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SecurityTest {

	@ParameterizedTest
	@CsvSource({ "basic, 1", "digest, 2" })
	void basicAndDigestSignInWithTheResourceCredentials(String scheme, String security) throws Exception {
		Server service = ODataDemoService.start(0, "alice", "secret", scheme);
		try (StepHarness step = new StepHarness(200, "text/plain", "")) {
			step.resource.put("Server URL", ODataDemoService.serviceRoot(service));
			step.resource.put("Security", security);
			step.resource.put("User", "alice");
			step.resource.put("Password", "secret");
			step.properties.put("Security", "Yes");
			step.properties.put("ResponseContentType", "application/json");
			StepGeneralParams result = step.invoke("Get", "/Products");
			assertEquals("200.0", out(result, "StatusCode"));
			assertTrue(out(result, "StoreResultVar").contains("\"value\":[{"), out(result, "StoreResultVar"));

			step.resource.put("Password", "wrong");
			result = step.invoke("Get", "/Products");
			assertEquals("false", out(result, "OperationSuccess"));
			assertEquals("401.0", out(result, "StatusCode"));
		} finally {
			service.stop();
		}
	}

	@Test
	void oauth2SendsTheAccessTokenOfTheRefreshTokenAndReportsARefusal() throws Exception {
		String client = "Basic " + Base64.getEncoder().encodeToString("client-1:secret-1".getBytes());
		try (StepHarness step = new StepHarness(exchange -> {
			boolean token = exchange.getRequestURI().getPath().equals("/token");
			boolean ok = token ? client.equals(exchange.getRequestHeaders().getFirst("Authorization"))
					&& "grant_type=refresh_token&refresh_token=refresh-1".equals(exchange.getRequestURI().getQuery())
					: "Bearer token-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			String reply = token ? (ok ? "{\"access_token\":\"token-1\",\"token_type\":\"Bearer\"}" : "{\"error\":\"invalid_client\"}") : (ok ? "orders" : "no access");
			StepHarness.reply(exchange, ok ? 200 : token ? 400 : 401, "application/json", reply.getBytes());
		})) {
			step.resource.put("Security", "3");
			step.resource.put("Access Token URL", step.resource.get("Server URL") + "/token");
			step.resource.put("Client Id", "client-1");
			step.resource.put("Client Secret", "secret-1");
			step.resource.put("OAuth Refresh Token", Base64.getEncoder().encodeToString("refresh-1".getBytes()));
			step.properties.put("Security", "Yes");
			StepGeneralParams result = step.invoke("Get", "/orders");
			assertEquals("true", out(result, "OperationSuccess"));
			assertEquals("orders", out(result, "StoreResultVar"));

			step.resource.put("Client Secret", "wrong");
			SDKException refused = assertThrows(SDKException.class, () -> step.invoke("Get", "/orders"));
			assertEquals(9999, refused.getCode());
			assertTrue(refused.getMessage().contains("invalid_client"), refused.getMessage());
		}
	}
}
