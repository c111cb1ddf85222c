/*
 * Exercises the Get operation end to end against StepCall's shared demo service. It covers a
 * filtered and expanded query, the $count option and segment, a key lookup, a flat-file payload
 * used as a query template, and a missing TLS protocol file, each checked against the XML left in
 * StoreResultVar.
 */
package com.torrazo.sdk.odataConnector.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import org.junit.jupiter.api.Test;

class GetTest extends StepCall {

	/**
	 * Every result starts with this declaration, single quotes included, so the exact comparisons
	 * must include it.
	 */
	private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>";

	@Test
	void filteredExpandedQueryGivesRowsWithFieldsAndExpandedEntities() throws Exception {
		// Spaces and quotes in the filter are percent-encoded because the query goes out as a URL;
		// the expanded Products land under Expanded_Entities inside the supplier's row, after its
		// Fields.
		String xml = get("Suppliers", "Suppliers?$filter=Name%20eq%20'Exotic%20Liquids'&$expand=Products");
		assertEquals(XML + "<Suppliers><row><Fields><ID>1</ID><Name>Exotic Liquids</Name>"
				+ "<Address><Street>NE 228th</Street><City>Sammamish</City><State>WA</State><ZipCode>98074</ZipCode><Country>USA</Country></Address>"
				+ "<Location><SRID>4326</SRID><Point><x>-122.03547668457</x><y>47.6316604614258</y></Point></Location><Concurrency>0</Concurrency></Fields>"
				+ "<Expanded_Entities><Products><row><Fields><ID>1</ID><Name>Bread</Name><Description>Whole grain bread</Description>"
				+ "<ReleaseDate>1992-01-01T00:00:00Z</ReleaseDate><Rating>4</Rating><Price>2.5</Price></Fields></row></Products></Expanded_Entities>"
				+ "</row></Suppliers>", xml);
	}

	@Test
	void countOptionAndCountSegmentGiveTheCount() throws Exception {
		String rows = get("Products", "Products?$filter=Price%20gt%2010&$expand=Categories&$count=true");
		assertTrue(rows.contains("<Name>Coffee</Name>") && rows.contains("<Name>Cranberry Juice</Name>"), rows);
		assertTrue(rows.contains("<Expanded_Entities><Categories><row><Fields><ID>1</ID><Name>Food</Name>"), rows);
		// With $count=true, Count follows the last row, still inside Products.
		assertTrue(rows.endsWith("</row><Count>2</Count></Products>"), rows);
		assertEquals(XML + "<Products><Count>2</Count></Products>", get("Products", "Products/$count?$filter=Price%20gt%2010"));
	}

	@Test
	void keyWithNoOptionsGivesThatEntityOnly() throws Exception {
		assertEquals(XML + "<Products><row><Fields><ID>2</ID><Name>Coffee</Name><Description>Ground coffee, 1 kg</Description>"
				+ "<ReleaseDate>2001-03-15T00:00:00Z</ReleaseDate><Rating>3</Rating><Price>14.5</Price></Fields></row></Products>", get("Products", "Products(2)"));
	}

	@Test
	void flatFilePayloadFillsTheQueryTemplateOncePerRecord() throws Exception {
		StepGeneralParams params = call(root, "Get", "Products");
		set(params, "ODataQuery", root + "Products?$filter=Price%20gt%20<!?min?!>%20and%20Price%20lt%20<!?max?!>&$select=ID,Name");
		// Two records are split on CRLF, each with two fields split by @!M!@. The rows show the
		// first field filling min and the second filling max: 2 and 3 select Bread, priced 2.5,
		// and both records' rows share one Products element.
		String xml = invoke(params, "2@!M!@3\r\n20@!M!@30");
		assertEquals(XML + "<Products><row><Fields><ID>1</ID><Name>Bread</Name></Fields></row>"
				+ "<row><Fields><ID>3</ID><Name>Cranberry Juice</Name></Fields></row></Products>", xml);
		params = call(root, "Get", "Products");
		set(params, "ODataQuery", "<!?root?!>Products?$filter=ID%20eq%202&$select=ID,Name");
		assertEquals(XML + "<Products><row><Fields><ID>2</ID><Name>Coffee</Name></Fields></row></Products>", invoke(params, root));
	}

	@Test
	void missingTlsProtocolFileFailsTheGetWithItsCause() throws Exception {
		// Moving com.torrazo.ibolt.home to a missing subfolder makes the step fail with a message
		// naming tlsProtocols.dat; finally restores the property because the other tests share it.
		String home = System.getProperty("com.torrazo.ibolt.home");
		System.setProperty("com.torrazo.ibolt.home", home + "/missing");
		try {
			SDKException e = assertThrows(SDKException.class, () -> get("Categories", "Categories?$top=1"));
			assertTrue(e.getMessage().contains("tlsProtocols.dat"), e.getMessage());
		} finally {
			System.setProperty("com.torrazo.ibolt.home", home);
		}
	}
}
