/*
 * Runs the same one-row Get of Categories against a demo service that demands a user, once per
 * authentication scheme. A wrong password must end in an SDKException whose message carries 401,
 * and the right one must return the first category.
 */
package com.torrazo.sdk.odataConnector.step;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.stubs.odataservice.ODataDemoService;
import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The same Get against a service that wants a user: right credentials succeed, wrong ones report 401. */
class AuthTest {

	/**
	 * Builds a Get whose ODataQuery is an absolute URL, with $top=1 keeping one row, and whose
	 * resource carries the Authentication Type, user and password to try.
	 */
	private static StepGeneralParams get(Server server, String authType, String password) {
		String root = ODataDemoService.serviceRoot(server);
		StepGeneralParams params = StepCall.call(root, "Get", "Categories");
		StepCall.set(params, "ODataQuery", root + "Categories?$top=1");
		params.getResourceObject().put("Authentication Type", authType);
		params.getResourceObject().put("User", "ann");
		params.getResourceObject().put("Password", password);
		return params;
	}

	/**
	 * Each CSV row pairs the scheme the server demands with the Authentication Type value the step
	 * is given for it.
	 */
	@ParameterizedTest
	@CsvSource({"basic, 1", "digest, 2"})
	void rightCredentialsSucceedAndWrongOnesFail(String scheme, String authType) throws Exception {
		Server server = ODataDemoService.start(0, "ann", "s3cret", scheme);
		try {
			SDKException wrong = assertThrows(SDKException.class, () -> StepCall.invoke(get(server, authType, "wrong"), null));
			assertTrue(wrong.getMessage().contains("401"), wrong.getMessage());
			StepGeneralParams params = get(server, authType, "s3cret");
			String xml = StepCall.invoke(params, null);
			assertTrue(StepCall.success(params));
			assertTrue(xml.contains("<Categories><row><Fields><ID>1</ID><Name>Food</Name></Fields></row></Categories>"), xml);
		} finally {
			server.stop();
		}
	}
}
