/*
 * Builds an XML document in memory with a StAX writer. openDoc starts a fresh buffer and document,
 * openComplex, writeSimpleElement and closeComplex add nested content, and closeDoc ends the
 * document and returns its bytes. Calls must follow that order, because before openDoc the writer
 * field is null.
 */
package com.torrazo.sdk.restClientConnector;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class XmlWritterHelper {

    XMLStreamWriter writer;
    ByteArrayOutputStream out;

    public void openDoc() throws XMLStreamException, FactoryConfigurationError  {

        out = new ByteArrayOutputStream();
        writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        writer.writeStartDocument();
    }

    /**
     * writeEndDocument also closes any elements still open, so a missing closeComplex does not
     * leave unterminated tags in the returned bytes.
     */
    public byte[] closeDoc() throws XMLStreamException {
    	 writer.writeEndDocument();
         writer.close();
         return out.toByteArray();
    }

    /**
     * writeCharacters escapes markup characters, so data such as a<b is stored as text content.
     */
    public void writeSimpleElement(String elementName, String data) throws XMLStreamException, FactoryConfigurationError {
        writer.writeStartElement(elementName);
        writer.writeCharacters(data);
        writer.writeEndElement();
    }

    public void openComplex(String elementName) throws XMLStreamException, FactoryConfigurationError {
    	 writer.writeStartElement(elementName);
    }

    public void closeComplex() throws XMLStreamException {
    	writer.writeEndElement();
    }

    public static void main(String[] args) throws XMLStreamException, FactoryConfigurationError {
        XmlWritterHelper h = new XmlWritterHelper();

    }

}
