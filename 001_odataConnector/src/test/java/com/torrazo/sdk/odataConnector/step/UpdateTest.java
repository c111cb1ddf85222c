/*
 * Runs Put, Patch and Delete on Products against the shared demo service, checking the exact
 * result XML and then the stored entity. It also checks that deleting a missing key fails with
 * 404.
 */
package com.torrazo.sdk.odataConnector.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.xpi.sdk.step.StepGeneralParams;

import org.junit.jupiter.api.Test;

/** Put, Patch and Delete: each row's Key addresses the entity. */
class UpdateTest extends StepCall {

	/**
	 * The expected XML for one successful row: %d is the key ID, and %s is the echoed Fields, or
	 * empty for Delete.
	 */
	private static final String RESULT = "<?xml version='1.0' encoding='UTF-8'?><Products><row><Key><ID>%d</ID></Key>%s<Return><Success>true</Success></Return></row></Products>";

	/**
	 * Fails the test unless OperationSuccess is true, then returns the StoreResultVar XML.
	 */
	private static String run(String operation, String payload) throws Exception {
		StepGeneralParams params = call(root, operation, "Products");
		String xml = invoke(params, payload);
		assertTrue(success(params));
		return xml;
	}

	@Test
	void putReplacesTheEntity() throws Exception {
		String xml = run("Put", "<Products><row><Key><ID>2</ID></Key><Fields><Name>Espresso</Name><Price>9.75</Price></Fields></row></Products>");
		assertEquals(String.format(RESULT, 2, "<Fields><Name>Espresso</Name><Price>9.75</Price></Fields>"), xml);
		assertEquals("Espresso", value("Products", 2, "Name"));
		assertEquals(9.75, value("Products", 2, "Price"));
		// Put replaces the whole entity, so a Description left out of the payload is gone from the
		// store.
		assertNull(storage().read("Products", 2).getProperty("Description"));
	}

	@Test
	void patchChangesOnlyTheGivenFields() throws Exception {
		String xml = run("Patch", "<Products><row><Key><ID>3</ID></Key><Fields><Price>19.99</Price></Fields></row></Products>");
		assertEquals(String.format(RESULT, 3, "<Fields><Price>19.99</Price></Fields>"), xml);
		// Reading back through Get shows Name unchanged and only Price moved, while the untouched
		// Description stays.
		String read = get("Products", "Products?$filter=ID%20eq%203&$select=Name,Price");
		assertTrue(read.contains("<Fields><ID>3</ID><Name>Cranberry Juice</Name><Price>19.99</Price></Fields>"), read);
		assertEquals("Organic cranberry juice, 12-pack", value("Products", 3, "Description"));
	}

	@Test
	void deleteRemovesTheEntity() throws Exception {
		assertEquals(String.format(RESULT, 1, ""), run("Delete", "<Products><row><Key><ID>1</ID></Key></row></Products>"));
		assertNull(storage().read("Products", 1));
		// Exactly two Products remain in the store after the delete.
		assertEquals(2, storage().read("Products").size());
	}

	@Test
	void deleteOfAMissingEntityFailsWithItsHttpStatus() throws Exception {
		StepGeneralParams params = call(root, "Delete", "Products");
		String xml = invoke(params, "<Products><row><Key><ID>99</ID></Key></row></Products>");
		assertFalse(success(params));
		assertTrue(xml.contains("<Key><ID>99</ID></Key><Return><Success>false</Success><error><code>404</code>"), xml);
	}
}
