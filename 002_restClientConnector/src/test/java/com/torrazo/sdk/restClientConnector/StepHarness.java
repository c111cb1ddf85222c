package com.torrazo.sdk.restClientConnector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrazo.sdk.restClientConnector.step.RestClientStepAdaptor;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Test helper: a server on 127.0.0.1 (free port; https when given a TLS context) that records the last request and lets the test's
 * handler answer, and the REST step called the way the host calls it: the resource, every user
 * property (empty when unset), the environment settings and the mapper XML payload.
 */
public class StepHarness implements AutoCloseable {

	public volatile String method, path, query;
	public volatile Headers headers;
	public volatile byte[] body;

	public final HashMap<String, String> resource = new HashMap<>();
	public final HashMap<String, String> properties = new HashMap<>();
	public final HashMap<String, String> env = new HashMap<>();
	public String payload = "";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public StepHarness(HttpHandler answer) throws IOException {
		this(answer, null);
	}

	public StepHarness(HttpHandler answer, SSLContext tls) throws IOException {
		if (tls == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} else {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
		}
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getQuery();
			headers = exchange.getRequestHeaders();
			body = exchange.getRequestBody().readAllBytes();
			answer.handle(exchange);
		});
		server.setExecutor(executor);
		server.start();
		resource.put("Server URL", (tls == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort());
		resource.put("Security", "0");
		resource.put("User", "");
		resource.put("Password", "");
		resource.put("HttpMultipartMode", "STRICT");
		for (String name : new String[] { "SelectedOperation", "Path", "RequestContentType", "ResponseContentType", "DesiredEncoding",
				"Charset", "QueryParameters", "HeaderParameters", "FormParametersRequestInfo", "HeaderFilter", "StoreResultVar", "StoreResultFile" })
			properties.put(name, "");
		properties.put("Security", "No");
		properties.put("DesiredEncoding", "Keep existing");
		env.put("HTTPTimeout", "30");
	}

	/** A server that answers every request with this status, content type and text. */
	public StepHarness(int status, String contentType, String text) throws IOException {
		this(exchange -> reply(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the operation on the path through RestClientStepAdaptor.invoke; returns the params with the outputs. */
	public StepGeneralParams invoke(String operation, String path) throws SDKException {
		StepGeneralParams params = params(operation, path);
		new RestClientStepAdaptor().invoke(params);
		return params;
	}

	/** The params of a step call of the operation on the path, as the host hands them in. */
	public StepGeneralParams params(String operation, String path) {
		properties.put("SelectedOperation", operation);
		properties.put("Path", path);
		StepGeneralParams params = new StepGeneralParams();
		params.getResourceObject().putAll(resource);
		properties.forEach((name, value) -> params.getUserProperties().put(name,
				new UserProperty(UserProperty.XpiType.Alpha.name(), UserProperty.Direction.In.name(), value)));
		params.getEnviromentSettings().putAll(env);
		params.setPayloadOBject(payload.getBytes(StandardCharsets.UTF_8));
		return params;
	}

	/** An output property as the runner prints it: a Blob as UTF-8 text. */
	public static String out(StepGeneralParams params, String name) {
		Object value = params.getUserProperty(name).getValue();
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	/** The mapper XML the step reads: the PathParameter values and the RequestBody content. */
	public static String mapper(String pathParameters, String requestBody) {
		return "<Path>\n <PathParameter>\n" + pathParameters + "\n </PathParameter>\n <RequestBody>\n" + requestBody + "\n </RequestBody>\n</Path>";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}
}
