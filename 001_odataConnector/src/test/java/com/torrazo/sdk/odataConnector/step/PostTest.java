/*
 * Checks the Post operation against StepCall's demo service. Each payload row is created. Nested
 * rows under Expanded_Entities or among the Fields become related entities, and complex and
 * geographic fields reach the store. A rejected row fails alone, and long text arrives whole.
 * Results are checked both in the returned XML and directly in the service's Storage.
 */
package com.torrazo.sdk.odataConnector.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.geo.Point;
import org.junit.jupiter.api.Test;

class PostTest extends StepCall {

	/**
	 * Takes each entity's Name property in the store's order, so related lists compare with
	 * List.of.
	 */
	private static List<Object> names(List<Entity> entities) {
		return entities.stream().map(e -> e.getProperty("Name").getValue()).collect(Collectors.toList());
	}

	@Test
	void createsCategoryWithNestedProductsAndSupplierWithAddressAndLocation() throws Exception {
		StepGeneralParams params = call(root, "Post", "Categories");
		// The payload sends Key ID 0; the ID the service assigns comes back first in the row's
		// Fields, where createdId reads it.
		String xml = invoke(params, "<Categories><row><Key><ID>0</ID></Key><Fields><Name>Snacks</Name></Fields>"
				+ "<Expanded_Entities><Products><row><Fields><Name>Chips</Name><Price>1.5</Price></Fields></row>"
				+ "<row><Fields><Name>Nuts</Name><Price>3.25</Price></Fields></row></Products></Expanded_Entities></row></Categories>");
		int category = createdId(xml);
		assertTrue(success(params));
		assertTrue(xml.contains("<Name>Snacks</Name></Fields><Expanded_Entities><Products><row><Fields>"), xml);
		// A successful row ends with a Return whose Success is true, after its Fields and
		// Expanded_Entities.
		assertTrue(xml.endsWith("<Return><Success>true</Success></Return></row></Categories>"), xml);
		assertEquals("Snacks", value("Categories", category, "Name"));
		assertEquals(List.of("Chips", "Nuts"), names(storage().related("Categories", category, "Products")));

		xml = invoke(call(root, "Post", "Suppliers"), "<Suppliers><row><Key><ID>0</ID></Key><Fields><Name>Nordic Fish</Name>"
				+ "<Address><Street>Main 1</Street><City>Oslo</City><State>-</State><ZipCode>0150</ZipCode><Country>Norway</Country></Address>"
				+ "<Location><Point><SRID>4326</SRID><x>10.75</x><y>59.91</y></Point></Location></Fields></row></Suppliers>");
		int supplier = createdId(xml);
		// The payload puts SRID inside Point, yet the returned XML writes SRID before Point, the
		// shape Get writes.
		assertTrue(xml.contains("<Address><Street>Main 1</Street><City>Oslo</City><State>-</State><ZipCode>0150</ZipCode><Country>Norway</Country></Address>"
				+ "<Location><SRID>4326</SRID><Point><x>10.75</x><y>59.91</y></Point></Location>"), xml);
		// The complex value is read by position: index 1 holds Oslo, the City given second in the
		// payload.
		assertEquals("Oslo", ((ComplexValue) value("Suppliers", supplier, "Address")).getValue().get(1).getValue());
		Point location = (Point) value("Suppliers", supplier, "Location");
		assertEquals(List.of(10.75, 59.91, "4326"), List.of(location.getX(), location.getY(), location.getSrid().toString()));
	}

	@Test
	void rowTheServiceRejectsFailsWithItsHttpStatusWhileTheOthersGoIn() throws Exception {
		int before = storage().read("Categories").size();
		StepGeneralParams params = call(root, "Post", "Categories");
		// The first row has an extra Color element holding a nested Tone, and the service rejects
		// that row; the second row is still sent.
		String xml = invoke(params, "<Categories><row><Key><ID>0</ID></Key><Fields><Name>Paint</Name><Color><Tone>red</Tone></Color></Fields></row>"
				+ "<row><Key><ID>0</ID></Key><Fields><Name>Tools</Name></Fields></row></Categories>");
		assertFalse(success(params));
		// The failed row keeps its Key and reports the HTTP status as its error code, and
		// OperationSuccess is false for the whole step even though one row went in.
		assertTrue(xml.startsWith("<?xml version='1.0' encoding='UTF-8'?><Categories><row><Key><ID>0</ID></Key><Return><Success>false</Success><error><code>400</code>"), xml);
		// Only rows added after the size taken at the start are compared, so entities from earlier
		// tests in this class's shared store don't matter.
		assertEquals(List.of("Tools"), names(storage().read("Categories").subList(before, storage().read("Categories").size())));
	}

	@Test
	void nestsAnEntityUnderASingleValuedNavigationAndWritesItsNullLocationAndANoonTime() throws Exception {
		// Supplier is single-valued here, yet it is still given as a row under Expanded_Entities.
		String xml = invoke(call(root, "Post", "Products"), "<Products><row><Key><ID>0</ID></Key><Fields><Name>Tea</Name><ReleaseDate>2020-05-01T12:30:00Z</ReleaseDate><Price>4</Price></Fields>"
				+ "<Expanded_Entities><Supplier><row><Fields><Name>Tea Co</Name></Fields></row></Supplier></Expanded_Entities></row></Products>");
		assertTrue(xml.contains("<Expanded_Entities><Supplier><row><Fields>"), xml);
		// The nested supplier had no Address or Location, and the result writes an empty Address
		// and an empty Location pair.
		assertTrue(xml.contains("<Name>Tea Co</Name><Address/><Location></Location>"), xml);
		assertTrue(xml.contains("<ReleaseDate>2020-05-01T12:30:00Z</ReleaseDate>"), xml);
		assertEquals(List.of("Tea Co"), names(storage().related("Products", createdId(xml), "Supplier")));
	}

	@Test
	void navigationFieldsAmongTheRootFieldsAreNestedAndTheFieldsAfterThemKept() throws Exception {
		// Supplier and Categories sit inside Fields between Name and Price; both become related
		// entities, and Price, which follows them, is still stored.
		int product = createdId(invoke(call(root, "Post", "Products"), "<Products><row><Key><ID>0</ID></Key><Fields><Name>Green Tea</Name>"
				+ "<Supplier><row><Fields><Name>Leaf Co</Name></Fields></row></Supplier><Categories><row><Fields><Name>Teas</Name></Fields></row></Categories>"
				+ "<Price>6.5</Price></Fields></row></Products>"));
		assertEquals(6.5, value("Products", product, "Price"));
		assertEquals(List.of("Leaf Co"), names(storage().related("Products", product, "Supplier")));
		assertEquals(List.of("Teas"), names(storage().related("Products", product, "Categories")));
	}

	@Test
	void longTextIsSentWhole() throws Exception {
		// A 45-character sentence repeated 200 times gives 9,000 characters.
		String description = "Stone-ground whole grain bread, baked daily. ".repeat(200);
		int product = createdId(invoke(call(root, "Post", "Products"), "<Products><row><Key><ID>0</ID></Key><Fields><Name>Loaf</Name>"
				+ "<Description>" + description + "</Description></Fields></row></Products>"));
		assertEquals(description, value("Products", product, "Description"));
	}

	@Test
	void locationInTheFormGetWritesIsReadWithItsSrid() throws Exception {
		// A different SRID shows that the one written before Point is what gets stored.
		int supplier = createdId(invoke(call(root, "Post", "Suppliers"), "<Suppliers><row><Key><ID>0</ID></Key><Fields><Name>Fjord Foods</Name>"
				+ "<Location><SRID>4258</SRID><Point><x>5.32</x><y>60.39</y></Point></Location></Fields></row></Suppliers>"));
		Point location = (Point) value("Suppliers", supplier, "Location");
		assertEquals(List.of(5.32, 60.39, "4258"), List.of(location.getX(), location.getY(), location.getSrid().toString()));
	}
}
