/*
 * Starts the demo OData service on a free port and points EDMManager.main at it through the
 * odata.serviceRoot system property. It captures what main prints to standard output and compares
 * the printed lines with a fixed list of names.
 */
package com.torrazo.sdk.odataConnector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrazo.stubs.odataservice.ODataDemoService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class EDMManagerMainTest {

	@Test
	void mainPrintsTheSuppliersElements() throws Exception {
		Server server = ODataDemoService.start(0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setProperty("odata.serviceRoot", ODataDemoService.serviceRoot(server));
			System.setOut(new PrintStream(printed, true));
			EDMManager.main(new String[0]);
		} finally {
			// These are restored in finally, so a failing main still gives System.out, the
			// property and the server back for later tests.
			System.setOut(out);
			System.clearProperty("odata.serviceRoot");
			server.stop();
		}
		assertEquals(List.of("ID", "Name", "Address", "Street", "City", "State", "ZipCode", "Country", "Location", "Concurrency", "Products"),
				printed.toString().lines().toList());
	}
}
