package com.torrazo.sdk.odataConnector.step;

import com.torrazo.stubs.odataservice.DemoEdmProvider;
import com.torrazo.stubs.odataservice.ODataDemoService;
import com.torrazo.stubs.odataservice.Storage;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Test helper: one OData service stand-in per test class (free port), and one step call built the
 * way the host builds it (resource, every user property as Alpha/In, HTTPTimeout, payload).
 */
abstract class StepCall {

	static Server server;
	static String root;

	@BeforeAll
	static void startService() throws Exception {
		server = ODataDemoService.start(0);
		root = ODataDemoService.serviceRoot(server);
	}

	@AfterAll
	static void stopService() throws Exception {
		server.stop();
	}

	static Storage storage() {
		return ODataDemoService.storage(server);
	}

	/** A call of the operation on the entity set, e.g. call(root, "Get", "Products"). */
	static StepGeneralParams call(String serviceRoot, String operation, String entitySet) {
		StepGeneralParams params = new StepGeneralParams();
		params.getResourceObject().put("Root URL", serviceRoot);
		params.getResourceObject().put("Authentication Type", "0");
		set(params, "SelectedOperation", operation);
		set(params, "SelectedEntitySet", entitySet);
		set(params, "SelectedEntity", DemoEdmProvider.typeOfSet(entitySet).getFullQualifiedNameAsString());
		for (String name : new String[] {"ODataQuery", "Headers", "StoreResultVar", "StoreResultFile"})
			set(params, name, "");
		params.getEnviromentSettings().put("HTTPTimeout", "30");
		return params;
	}

	static void set(StepGeneralParams params, String property, String value) {
		params.getUserProperties().put(property,
				new UserProperty(UserProperty.XpiType.Alpha.name(), UserProperty.Direction.In.name(), value));
	}

	/** Get of the query (relative to the service root). */
	static String get(String entitySet, String query) throws SDKException {
		StepGeneralParams params = call(root, "Get", entitySet);
		set(params, "ODataQuery", root + query);
		return invoke(params, null);
	}

	/** Runs the step and returns the StoreResultVar XML. */
	static String invoke(StepGeneralParams params, String payload) throws SDKException {
		if (payload != null)
			params.setPayloadOBject(payload.getBytes(StandardCharsets.UTF_8));
		new ODATAstepAdaptor().invoke(params);
		return new String((byte[]) params.getUserProperty("StoreResultVar").getValue(), StandardCharsets.UTF_8);
	}

	static boolean success(StepGeneralParams params) {
		return (Boolean) params.getUserProperty("OperationSuccess").getValue();
	}

	/** The ID the service gave the first created row (the ID in its Fields). */
	static int createdId(String xml) {
		Matcher m = Pattern.compile("</Key><Fields><ID>(\\d+)</ID>").matcher(xml);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	static Object value(String entitySet, int id, String property) {
		return storage().read(entitySet, id).getProperty(property).getValue();
	}
}
