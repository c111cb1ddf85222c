/*
 * Reads an XML payload with StAX into a tree of EntitySimpleData. createXmlReader must run first.
 * getNextStartElement then moves the shared reader to an element, and getEntity reads that element
 * recursively.
 */
package com.torrazo.sdk.odataConnector.payloadHelper;

import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData.Type;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XmlReaderHelper {

	public XMLStreamReader xmlr;

	public void createXmlReader(byte[] payloadOBject) throws FactoryConfigurationError, XMLStreamException {

		XMLInputFactory xmlif = XMLInputFactory.newInstance();

		// External entities are not resolved while parsing.
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		xmlr = xmlif.createXMLStreamReader(new ByteArrayInputStream(payloadOBject));

	}

	/**
	 * Does not move if the reader already sits on a start element; stops at the end of the stream
	 * if none is found.
	 */
	public void getNextStartElement() throws XMLStreamException {

		int elementEventType = xmlr.getEventType();

		while (elementEventType != XMLEvent.START_ELEMENT && xmlr.hasNext()) {

			xmlr.next();

			elementEventType = xmlr.getEventType();

		}
	}

	/**
	 * Expects the reader on a start element and consumes events up to its matching end element. It
	 * returns a list of children, the element's text, or null for an element with neither.
	 */
	public Object getEntity() throws XMLStreamException {

		ArrayList< EntitySimpleData > children = new ArrayList<EntitySimpleData>();

		EntitySimpleData currentElement = null;

		String elementValue = null;

		int elementEventType = xmlr.getEventType();

		// This loop tests the local event type, which still holds START_ELEMENT after a child
		// returns, so the child's end tag does not end the parent's loop.
		while (elementEventType != XMLEvent.END_ELEMENT) {

			xmlr.next();

			elementEventType = xmlr.getEventType();

			if (elementEventType == XMLEvent.START_ELEMENT) {
				
				String name = xmlr.getLocalName();

				currentElement = new EntitySimpleData();
				
				currentElement.setName(name);
				// The recursive call consumes the child's whole subtree, leaving the reader on the
				// child's end tag.
				currentElement.setData(getEntity());


				
				// Empty elements are typed Unknown, elements with children Complex, and text-only
				// elements Simple.
				if(currentElement.getData() == null)
					currentElement.setElementGeneralType(Type.Unknown);
				else
					if(currentElement.getData().getClass().equals(ArrayList.class))
						currentElement.setElementGeneralType(Type.Complex);				
					else
						currentElement.setElementGeneralType(Type.Simple);
					
				
				
				children.add(currentElement);

			}

			if (elementEventType == XMLEvent.CHARACTERS) {

				
				
				int start = xmlr.getTextStart();

				int length = xmlr.getTextLength();

				// Text between child elements is also captured, but it is discarded when children
				// exist. Long text can come in several events, which are joined.
				elementValue = (elementValue == null ? "" : elementValue) + new String(xmlr.getTextCharacters(), start, length);

			}

		}

		if (children.size() > 0)
			return children;

		return elementValue;
	}

}
