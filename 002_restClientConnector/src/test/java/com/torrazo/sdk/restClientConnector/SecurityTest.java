/*
 * Checks the step's authentication. Basic and Digest are tested against the OData demo service and
 * against an HTTPS harness; OAuth2 is tested with a refresh token against a harness handler that
 * acts as both the token endpoint and the resource. The resource's Security value picks the scheme
 * (1 Basic, 2 Digest, 3 OAuth2 in these tests), and the Security property "Yes" turns it on. A
 * failed Basic or Digest sign-in comes back in the outputs, while a refused OAuth2 token makes
 * invoke throw.
 */
package com.torrazo.sdk.restClientConnector;

import static com.torrazo.sdk.restClientConnector.StepHarness.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.stubs.odataservice.ODataDemoService;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SecurityTest {

	@ParameterizedTest
	@CsvSource({ "basic, 1", "digest, 2" })
	void basicAndDigestSignInWithTheResourceCredentials(String scheme, String security) throws Exception {
		// The service is stopped in finally, so it stops even when an assertion fails. Its root
		// replaces the harness's own Server URL, so the harness server gets no request here.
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
			// "value":[{ is an OData JSON collection with at least one entity.
			assertTrue(out(result, "StoreResultVar").contains("\"value\":[{"), out(result, "StoreResultVar"));

			// The same harness is reused with only the password changed. A refused sign-in gives
			// OperationSuccess false and status 401.0 instead of an exception.
			step.resource.put("Password", "wrong");
			result = step.invoke("Get", "/Products");
			assertEquals("false", out(result, "OperationSuccess"));
			assertEquals("401.0", out(result, "StatusCode"));
		} finally {
			service.stop();
		}
	}

	@ParameterizedTest
	@CsvSource({ "1, Basic", "2, Digest" })
	void basicAndDigestOnAnHttpsUrlGoOverTlsToItsPort(String security, String scheme, @TempDir Path dir) throws Exception {
		// A certificate for 127.0.0.1, which the server shows and the client's default trust store holds.
		String store = dir.resolve("tls.p12").toString();
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store, "-storepass", "secret1",
				"-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new java.io.File(store), "secret1".toCharArray()), "secret1".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the JDK defaults; the server only
		// needs its own key.
		tls.init(keys.getKeyManagers(), null, null);
		// The same store becomes the client's trust store. It is set before invoke because the JDK
		// reads these properties when it first builds its default trust managers.
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
		// Passing a TLS context makes the harness an HttpsServer and its Server URL https with its
		// own port.
		try (StepHarness step = new StepHarness(exchange -> StepHarness.reply(exchange, 200, "text/plain", "orders".getBytes()), tls)) {
			step.resource.put("Security", security);
			step.resource.put("User", "alice");
			step.resource.put("Password", "secret");
			step.properties.put("Security", "Yes");
			StepGeneralParams result = step.invoke("Get", "/orders");

			assertEquals("orders", out(result, "StoreResultVar"));
			// The handler never answers 401, so the recorded header shows that the step sends
			// Basic or Digest on its first request.
			assertTrue(step.headers.getFirst("Authorization").startsWith(scheme + " "), step.headers.getFirst("Authorization"));
		} finally {
			// Cleared in finally so later tests in the same JVM don't use this temporary store.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void oauth2SendsTheAccessTokenOfTheRefreshTokenAndReportsARefusal() throws Exception {
		String client = "Basic " + Base64.getEncoder().encodeToString("client-1:secret-1".getBytes());
		try (StepHarness step = new StepHarness(exchange -> {
			boolean token = exchange.getRequestURI().getPath().equals("/token");
			// The token call passes only with the client's Basic header and the refresh grant in
			// the query string. The resource call passes only with the bearer token that the token
			// call hands out.
			boolean ok = token ? client.equals(exchange.getRequestHeaders().getFirst("Authorization"))
					&& "grant_type=refresh_token&refresh_token=refresh-1".equals(exchange.getRequestURI().getQuery())
					: "Bearer token-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			String reply = token ? (ok ? "{\"access_token\":\"token-1\",\"token_type\":\"Bearer\"}" : "{\"error\":\"invalid_client\"}") : (ok ? "orders" : "no access");
			// The reply is 200 on success, 400 on a refused token request and 401 on a refused
			// resource request.
			StepHarness.reply(exchange, ok ? 200 : token ? 400 : 401, "application/json", reply.getBytes());
		})) {
			step.resource.put("Security", "3");
			step.resource.put("Access Token URL", step.resource.get("Server URL") + "/token");
			step.resource.put("Client Id", "client-1");
			step.resource.put("Client Secret", "secret-1");
			// The refresh token is stored Base64-encoded, and the step must decode it to send
			// refresh-1.
			step.resource.put("OAuth Refresh Token", Base64.getEncoder().encodeToString("refresh-1".getBytes()));
			step.properties.put("Security", "Yes");
			StepGeneralParams result = step.invoke("Get", "/orders");
			assertEquals("true", out(result, "OperationSuccess"));
			assertEquals("orders", out(result, "StoreResultVar"));

			step.resource.put("Client Secret", "wrong");
			// A wrong client secret makes the token endpoint answer 400 invalid_client. invoke
			// then throws code 9999, with the server's error text in the message.
			SDKException refused = assertThrows(SDKException.class, () -> step.invoke("Get", "/orders"));
			assertEquals(9999, refused.getCode());
			assertTrue(refused.getMessage().contains("invalid_client"), refused.getMessage());
		}
	}
}
