/*
 * Converts OData geospatial values in both directions between Olingo geo objects and a nested
 * element tree. Writing starts at createGeoType, which picks the shape by the value's exact
 * runtime class and emits nested elements through XmlWritterHelper, with Point elements holding x,
 * y and z children as the leaves of every shape. Reading starts at buildPointProperty, which takes
 * an EntitySimpleData tree in that same layout and picks the shape kind from the child's name. It
 * then rebuilds the Olingo object through the private readers and wraps it as a primitive property
 * from the ODataClient object factory. All methods are static and share only the element-name
 * constants.
 */
package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.payloadHelper.XmlWritterHelper;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.geo.Geospatial;
import org.apache.olingo.commons.api.edm.geo.LineString;
import org.apache.olingo.commons.api.edm.geo.MultiLineString;
import org.apache.olingo.commons.api.edm.geo.MultiPoint;
import org.apache.olingo.commons.api.edm.geo.MultiPolygon;
import org.apache.olingo.commons.api.edm.geo.Point;
import org.apache.olingo.commons.api.edm.geo.Polygon;
import org.apache.olingo.commons.api.edm.geo.SRID;

public class EDMGeoHelper {
	/**
	 * The writers and the readers both use these names, so renaming one changes the written layout
	 * and what the readers match at the same time; reader matches are exact and case-sensitive.
	 */
	public static final String SRID_NAME = "SRID";
	public static final String X_NAME = "x";
	public static final String Y_NAME = "y";
	public static final String Z_NAME = "z";
	public static final String POINT_NAME = "Point";
	public static final String LINE_STRING_NAME = "LineString";
	public static final String INTERIOR_NAME = "Interior";
	public static final String EXTERIOR_NAME = "Exterior";
	public static final String POLYGON_NAME = "Polygon";
	public static final String MULTI_POINT_NAME = "MultiPoint";
	public static final String MULTI_LINE_STRING_NAME = "MultiLineString";
	public static final String MULTI_POLYGON_NAME = "MultiPolygon";

	/**
	 * returns the actual EMD'Runtime EDM type by its geo value
	 * @param data
	 * @param declaredType
	 * @return
	 */
	private static EdmPrimitiveTypeKind getRuntimeActualEDMType(EntitySimpleData data, EdmPrimitiveTypeKind declaredType) {
		// Stays null when the shape child's name matches none of the six shape names. The switch
		// in buildPointProperty then throws on null, and that throw is logged and wrapped as
		// SDKException 13.
		EdmPrimitiveTypeKind edmType = null; 
		// Checks the enum name prefix, so GeographyPoint and the Geography kind itself count as
		// geography, while every Geometry kind, and any non-spatial kind passed in, yields the
		// Geometry variant of the shape.
		boolean isGeo = declaredType.name().startsWith(EdmPrimitiveTypeKind.Geography.name());
		if (data.getName().equals(POINT_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyPoint;
			else
				edmType = EdmPrimitiveTypeKind.GeometryPoint;
		} else if (data.getName().equals(LINE_STRING_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyLineString;
			else
				edmType = EdmPrimitiveTypeKind.GeometryLineString;
		} else if (data.getName().equals(POLYGON_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyPolygon;
			else
				edmType = EdmPrimitiveTypeKind.GeometryPolygon;
		} else if (data.getName().equals(MULTI_POINT_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyMultiPoint;
			else
				edmType = EdmPrimitiveTypeKind.GeometryMultiPoint;
		} else if (data.getName().equals(MULTI_LINE_STRING_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyMultiLineString;
			else
				edmType = EdmPrimitiveTypeKind.GeometryMultiLineString;
		} else if (data.getName().equals(MULTI_POLYGON_NAME)) {
			if (isGeo)
				edmType = EdmPrimitiveTypeKind.GeographyMultiPolygon;
			else
				edmType = EdmPrimitiveTypeKind.GeometryMultiPolygon;
		}
		return edmType;
	}

	/**
	 * creates a GeoType value and writes it to the XML writer object.
	 * @param xml
	 * @param elementName
	 * @param valueImpl
	 * @throws Exception
	 */
	public static void createGeoType(XmlWritterHelper xml, String elementName, ClientValue valueImpl) throws Exception {
		try {
			// Everything from here to the final close runs inside the try, so any failure,
			// including one already wrapped by a nested writer, is rethrown as SDKException whose
			// message ends with the caught exception's text.
			ClientPrimitiveValue valuePrm = valueImpl.asPrimitive();
			// Classes are compared with equals, not instanceof, so a value whose class is none of
			// the six shapes, or is a subclass of one, writes only an empty wrapper element.
			Class valueClass = valuePrm.toValue().getClass();
			// The wrapper element named by the caller holds the whole value; the closeComplex
			// after the dispatch balances this open.
			xml.openComplex(elementName);
			if (valueClass.equals(Point.class)) {
				Point point = (Point) valuePrm.toValue();
				// Point, LineString and Polygon write SRID as a sibling before the shape element:
				// <elementName><SRID/><Point>…</Point></elementName>. The multi types write SRID
				// inside their own element. A value with no SRID writes no SRID element, and a
				// variable SRID is written as "variable".
				SRID srid = point.getSrid();
				if (srid != null)
					xml.writeSimpleElement(SRID_NAME, srid.toString());
				// elementName is passed down only so the writers' error messages can name the
				// outer element; none of them writes it.
				buildPoint(xml, elementName, point);
			} else if (valueClass.equals(LineString.class)) {
				LineString ls = (LineString) valuePrm.toValue();
				SRID srid = ls.getSrid();
				if (srid != null)
					xml.writeSimpleElement(SRID_NAME, srid.toString());
				buildLineString(xml, elementName, ls);
			} else if (valueClass.equals(Polygon.class)) {
				Polygon polygon = (Polygon) valuePrm.toValue();
				SRID srid = polygon.getSrid();
				if (srid != null)
					xml.writeSimpleElement(SRID_NAME, srid.toString());
				buildPolygon(xml, elementName, polygon);
			} else if (valueClass.equals(MultiPoint.class)) {
				MultiPoint points = (MultiPoint) valuePrm.toValue();
				buildMultiPoint(xml, elementName, points);
			} else if (valueClass.equals(MultiLineString.class)) {
				MultiLineString lines = (MultiLineString) valuePrm.toValue();
				buildMultiLineString(xml, elementName, lines);
			} else if (valueClass.equals(MultiPolygon.class)) {
				MultiPolygon polygons = (MultiPolygon) valuePrm.toValue();
				buildMultiPolygon(xml, elementName, polygons);
			}
			xml.closeComplex();
		} catch (Exception e) {
			// The cause is appended as text, not chained, so a failure deep inside a polygon point
			// yields nested messages: buildPoint's text inside buildPolygon's, inside this one.
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to createGeoType. elementName[" + elementName + "] value[" + valueImpl + "]" + e);
		}
		
	}

	/**
	 * writes the Point object to the XML writer.
	 * @param xml
	 * @param elementName
	 * @param point
	 * @throws Exception
	 */
	private static void buildPoint(XmlWritterHelper xml, String elementName, Point point) throws Exception {
		try {
			// Writes one Point element with x and y children; a point reached through a shape
			// never writes its own SRID, only the enclosing shape or wrapper does.
			xml.openComplex(POINT_NAME);
			Double x = point.getX();
			Double y = point.getY();
			Double z = point.getZ();
			// z is written unless it is 0, which is also what a point read without z holds.
			if (x != null)
				xml.writeSimpleElement(X_NAME, x.toString());
			if (y != null)
				xml.writeSimpleElement(Y_NAME, y.toString());
			if (z != 0)
				xml.writeSimpleElement(Z_NAME, z.toString());
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildPoint. elementName[" + elementName + "] point[" + point + "]" + e);
		}
		
	}
	/**
	 * writes the LineString object to the XML writer.
	 * @param xml
	 * @param elementName
	 * @param lineString
	 * @throws Exception
	 */
	private static void buildLineString(XmlWritterHelper xml, String elementName, LineString lineString)
			throws Exception {
		try {
			xml.openComplex(LINE_STRING_NAME);
			// Points are written in iteration order, each as its own Point element; an empty line
			// string still writes an empty LineString element.
			Iterator<Point> iter = lineString.iterator();
			while (iter.hasNext()) {
				buildPoint(xml, elementName, iter.next());
			}
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildLineString. elementName[" + elementName + "] lineString[" + lineString + "]" + e);
		}
		
	}
	/**
	 * writes the Polygon object to the XML writer.
	 * @param xml
	 * @param elementName
	 * @param polygon
	 * @throws Exception
	 */
	private static void buildPolygon(XmlWritterHelper xml, String elementName, Polygon polygon) throws Exception {
		try {
			xml.openComplex(POLYGON_NAME);
			// Interior is always written before Exterior, and both are written even when empty.
			// Points sit directly inside each, with no ring wrapper, which is the layout the
			// reader's Interior and Exterior branches expect.
			xml.openComplex(INTERIOR_NAME);
			Iterator<Point> iter = polygon.getInterior().iterator();
			while (iter.hasNext()) {
				buildPoint(xml, elementName, iter.next());
			}
			xml.closeComplex();
			xml.openComplex(EXTERIOR_NAME);
			iter = polygon.getExterior().iterator();
			while (iter.hasNext()) {
				buildPoint(xml, elementName, iter.next());
			}
			xml.closeComplex();
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildPolygon. elementName[" + elementName + "] polygon[" + polygon + "]" + e);
		}
		
	}
	/**
	 * writes the MultiPoint object to the XML writer.
	 * @param xml
	 * @param elementName
	 * @param multiPoint
	 * @throws Exception
	 */
	private static void buildMultiPoint(XmlWritterHelper xml, String elementName, MultiPoint multiPoint)
			throws Exception {
		try {
			xml.openComplex(MULTI_POINT_NAME);
			// Multi shapes write SRID inside their own element, before the members; the reader
			// finds it there among the shape's own children.
			SRID srid = multiPoint.getSrid();
			if (srid != null)
				xml.writeSimpleElement(SRID_NAME, srid.toString());
			Iterator<Point> iter = multiPoint.iterator();
			while (iter.hasNext()) {
				buildPoint(xml, elementName, iter.next());
			}
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildMultiPoint. elementName[" + elementName + "] point[" + multiPoint + "]" + e);
		}
		
	}
	/**
	 * writes the MultiLineString object to the XML writer.
	 * @param xml
	 * @param elementName
	 * @param multiLineString
	 * @throws Exception
	 */
	private static void buildMultiLineString(XmlWritterHelper xml, String elementName, MultiLineString multiLineString)
			throws Exception {
		try {
			xml.openComplex(MULTI_LINE_STRING_NAME);
			SRID srid = multiLineString.getSrid();
			if (srid != null)
				xml.writeSimpleElement(SRID_NAME, srid.toString());
			Iterator<LineString> iter = multiLineString.iterator();
			while (iter.hasNext()) {
				// Each member goes through buildLineString, so it gets its own LineString element
				// but no SRID of its own.
				buildLineString(xml, elementName, iter.next());
			}
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildMultiLineString. elementName[" + elementName + "] multiLineString[" + multiLineString + "]" + e);
		}
		
	}
	/**
	 * writes the MultiPolygon object to the XML writer
	 * @param xml
	 * @param elementName
	 * @param multiPolygon
	 * @throws Exception
	 */
	private static void buildMultiPolygon(XmlWritterHelper xml, String elementName, MultiPolygon multiPolygon)
			throws Exception {

		try {
			xml.openComplex(MULTI_POLYGON_NAME);
			SRID srid = multiPolygon.getSrid();
			if (srid != null)
				xml.writeSimpleElement(SRID_NAME, srid.toString());
			Iterator<Polygon> iter = multiPolygon.iterator();
			while (iter.hasNext()) {
				// Each member becomes its own Polygon element with Interior and Exterior inside
				// and no per-polygon SRID.
				buildPolygon(xml, elementName, iter.next());
			}
			xml.closeComplex();
		} catch (Exception e) {
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"failed to buildmultiPolygon. elementName[" + elementName + "] multiPolygon[" + multiPolygon + "]" + e);
		}
		
	}
	/**
	 * checks if the ClientValue is Geo type
	 * @param valueImpl
	 * @return
	 */
	public static boolean isGeoType(ClientValue valueImpl) {
		// Matches by substring, so any type name containing the Geography or Geometry kind name
		// counts as geo; a null type name throws NullPointerException.
		String type = valueImpl.getTypeName();
		return type.contains(EdmPrimitiveTypeKind.Geography.toString()) || type.contains(EdmPrimitiveTypeKind.Geometry.toString());
	}
	/**
	 * builds a geospatial ClientProperty
	 * @param client
	 * @param edmType
	 * @param data
	 * @return
	 * @throws Exception
	 */
	static ClientProperty buildPointProperty(ODataClient client, EdmPrimitiveTypeKind edmType, EntitySimpleData data)
			throws Exception {

		ClientProperty prop = null;
		Point point = null;
		LineString lineString = null;
		MultiLineString multiLineString = null;
		MultiPoint multiPoint = null;
		Polygon polygon = null;
		MultiPolygon multiPolygon = null;
		Geospatial.Dimension dimension = null;

		// data must hold an ArrayList with at least one child. This cast, the get below and the
		// kind lookup all run outside the try, so their failures propagate without being logged or
		// wrapped.
		ArrayList<EntitySimpleData> complex = (ArrayList<EntitySimpleData>) data.getData();
		// Captured before data is reassigned, so the property takes the outer element's name: a
		// Location element with a Point child yields a property named Location.
		String elementName = data.getName();
		// The shape is the first child, or the second when an SRID sibling comes first as
		// createGeoType writes it; that SRID then joins the shape's own children. Any later children
		// are ignored. Because data now holds the shape, the error messages below report it rather
		// than the parent.
		data = complex.get(0);
		// The size check keeps a lone SRID child as the shape; its name matches no shape, so the
		// kind lookup returns null.
		if (data.getName().equals(SRID_NAME) && complex.size() > 1) {
			((ArrayList<EntitySimpleData>) complex.get(1).getData()).add(data);
			data = complex.get(1);
		}
		
		// The shape comes from that child's name, not from the declared type. For example, a
		// declared GeographyPoint with a "Polygon" child becomes GeographyPolygon.
		edmType = getRuntimeActualEDMType(data, edmType);
		try {
			// Every case follows one pattern: the kind's family sets the dimension, the matching
			// reader builds the object from the shape's children, and the object factory wraps it
			// as a primitive value typed with the runtime kind.
			switch (edmType) {
			case GeographyPoint:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				point = buildPoint(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(point).build());
				break;
			case GeographyLineString:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				lineString = buildLineString(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(lineString)
								.build());
				break;
			case GeographyPolygon:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				polygon = buildPolygon(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(polygon).build());
				break;
			case GeographyMultiPoint:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				multiPoint = buildMultiPoint(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(multiPoint)
								.build());
				break;
			case GeographyMultiLineString:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				multiLineString = buildMultiLineString(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType)
								.setValue(multiLineString).build());
				break;
			case GeographyMultiPolygon:
				dimension = Geospatial.Dimension.GEOGRAPHY;
				multiPolygon = buildMultiPolygon(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(multiPolygon)
								.build());
				break;
			case GeometryPoint:
				dimension = Geospatial.Dimension.GEOMETRY;
				point = buildPoint(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(point).build());
				break;
			case GeometryLineString:
				dimension = Geospatial.Dimension.GEOMETRY;
				lineString = buildLineString(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(lineString)
								.build());
				break;

			case GeometryPolygon:
				dimension = Geospatial.Dimension.GEOMETRY;
				polygon = buildPolygon(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(polygon).build());
				break;
			case GeometryMultiPoint:
				dimension = Geospatial.Dimension.GEOMETRY;
				multiPoint = buildMultiPoint(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(multiPoint)
								.build());
				break;
			case GeometryMultiLineString:
				dimension = Geospatial.Dimension.GEOMETRY;
				multiLineString = buildMultiLineString(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType)
								.setValue(multiLineString).build());
				break;
			case GeometryMultiPolygon:
				dimension = Geospatial.Dimension.GEOMETRY;
				multiPolygon = buildMultiPolygon(dimension, data);
				prop = client.getObjectFactory().newPrimitiveProperty(elementName,
						client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(multiPolygon)
								.build());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// The failure is logged with the exception attached and then rethrown; only the thrown
			// message carries the exception text.
			Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", 
					"faild to buildPointProperty. edmType[" + edmType + "] elementName[" + elementName + "] data[" + data + "]", e, 1);
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE,
					"faild to buildPointProperty. edmType[" + edmType + "] elementName[" + elementName + "] data[" + data + "]" + e);
		}
		return prop;
	}
	/**
	 * builds a Point object from the EntitySimpleData.
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static Point buildPoint(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		Point point = null;
		// Only a node whose data is exactly an ArrayList is read; a leaf with String data yields
		// null. Polygon rings drop such nulls, while line strings and multi points keep them as
		// members.
		if (data.getData().getClass().equals(ArrayList.class)) {
			ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
			SRID sridObj = null;
			Double x = null;
			Double y = null;
			Double z = null;
			for (EntitySimpleData entitySimpleData : children) {
				// Every child's data is cast to String before its name is checked, so a nested
				// child of any name throws ClassCastException; children with other names are
				// otherwise ignored. A later duplicate wins: children x = 1 then x = 2 give x =
				// 2.0.
				String value = (String) entitySimpleData.getData();
				if (entitySimpleData.getName().equals(SRID_NAME))
					sridObj = SRID.valueOf(value);
				if (entitySimpleData.getName().equals(X_NAME))
					x = Double.valueOf(value);
				if (entitySimpleData.getName().equals(Y_NAME))
					y = Double.valueOf(value);
				if (entitySimpleData.getName().equals(Z_NAME))
					z = Double.valueOf(value);
			}
			// A missing SRID child leaves the point's SRID null, and absent coordinates are simply
			// not set.
			point = new Point(dimension, sridObj);
			if (x != null)
				point.setX(x);
			if (y != null)
				point.setY(y);
			if (z != null)
				point.setZ(z);
		}
		return point;
	}
	/**
	 * builds a LineString object from the EntitySimpleData.
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static LineString buildLineString(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
		ArrayList<Point> points = new ArrayList<Point>();
		SRID sridObj = null;
		// Reads the SRID from the shape's own children: for a top-level LineString that is the
		// sibling moved in by buildPointProperty, matching how createGeoType writes it. Only SRID
		// and Point children are used, with points kept in document order.
		for (EntitySimpleData entitySimpleData : children) {
			if (entitySimpleData.getName().equals(SRID_NAME)) {
				String value = (String) entitySimpleData.getData();
				sridObj = SRID.valueOf(value);
			}
			if (entitySimpleData.getName().equals(POINT_NAME)) {
				Point point = buildPoint(dimension, entitySimpleData);
				points.add(point);
			}
		}
		return new LineString(dimension, sridObj, points);
	}
	/**
	 * builds a MultiLineString object from the EntitySimpleData
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static MultiLineString buildMultiLineString(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
		ArrayList<LineString> lineStrings = new ArrayList<LineString>();
		SRID sridObj = null;
		for (EntitySimpleData entitySimpleData : children) {
			if (entitySimpleData.getName().equals(SRID_NAME)) {
				String value = (String) entitySimpleData.getData();
				sridObj = SRID.valueOf(value);
			}
			// Each member is read by buildLineString, which looks for an SRID among the member's
			// children; the writer puts none there, so written members read back with a null SRID.
			if (entitySimpleData.getName().equals(LINE_STRING_NAME)) {
				LineString lineString = buildLineString(dimension, entitySimpleData);
				lineStrings.add(lineString);
			}
		}
		return new MultiLineString(dimension, sridObj, lineStrings);
	}
	/**
	 * builds a MultiPoint object from the EntitySimpleData
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static MultiPoint buildMultiPoint(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
		ArrayList<Point> points = new ArrayList<Point>();
		SRID sridObj = null;
		for (EntitySimpleData entitySimpleData : children) {
			if (entitySimpleData.getName().equals(SRID_NAME)) {
				String value = (String) entitySimpleData.getData();
				sridObj = SRID.valueOf(value);
			}
			// Point children are kept in order; any other child name except SRID is ignored.
			if (entitySimpleData.getName().equals(POINT_NAME)) {
				Point point = buildPoint(dimension, entitySimpleData);
				points.add(point);
			}
		}
		return new MultiPoint(dimension, sridObj, points);
	}
	/**
	 * builds a Polygon object from the entitySimpleData.
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static Polygon buildPolygon(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
		ArrayList<Point> interior = new ArrayList<Point>();
		ArrayList<Point> exterior = new ArrayList<Point>();
		SRID sridObj = null;
		for (EntitySimpleData entitySimpleData : children) {
			if (entitySimpleData.getName().equals(SRID_NAME)) {
				String value = (String) entitySimpleData.getData();
				sridObj = SRID.valueOf(value);
			}
			if (entitySimpleData.getName().equals(INTERIOR_NAME)) {
				// Interior and Exterior hold points directly, and each child is read as a point
				// whatever its name. Repeated Interior elements concatenate: two with 2 and 3
				// points give one interior of 5.
				ArrayList<EntitySimpleData> pointsList = (ArrayList<EntitySimpleData>) entitySimpleData.getData();
				Iterator<EntitySimpleData> iter = pointsList.iterator();
				while (iter.hasNext()) {
					Point point = buildPoint(dimension, iter.next());
					if (point != null)
						interior.add(point);
				}
			}
			if (entitySimpleData.getName().equals(EXTERIOR_NAME)) {
				ArrayList<EntitySimpleData> pointsList = (ArrayList<EntitySimpleData>) entitySimpleData.getData();
				Iterator<EntitySimpleData> iter = pointsList.iterator();
				while (iter.hasNext()) {
					Point point = buildPoint(dimension, iter.next());
					if (point != null)
						exterior.add(point);
				}
			}

		}
		// Interior is passed before exterior, the same order in which the writer emits them.
		return new Polygon(dimension, sridObj, interior, exterior);
	}
	/**
	 * builds a MultiPolygon object from the EntitySimpleData
	 * @param dimension
	 * @param data
	 * @return
	 */
	private static MultiPolygon buildMultiPolygon(Geospatial.Dimension dimension,
			EntitySimpleData data) {
		ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
		ArrayList<Polygon> polygons = new ArrayList<Polygon>();
		SRID sridObj = null;
		for (EntitySimpleData entitySimpleData : children) {
			if (entitySimpleData.getName().equals(SRID_NAME)) {
				String value = (String) entitySimpleData.getData();
				sridObj = SRID.valueOf(value);
			}
			// Each Polygon child is read by buildPolygon with its own SRID lookup, which the
			// writer never fills for members; other children except SRID are ignored.
			if (entitySimpleData.getName().equals(POLYGON_NAME)) {
				Polygon polygon = buildPolygon(dimension, entitySimpleData);
				polygons.add(polygon);
			}
		}
		return new MultiPolygon(dimension, sridObj, polygons);
	}
	
}
