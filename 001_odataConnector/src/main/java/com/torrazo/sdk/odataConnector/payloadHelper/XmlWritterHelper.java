/*
 * Writes an XML document into an in-memory buffer. openDoc must be called first, since it creates
 * the writer and buffer the other methods use. Elements are added through writeSimpleElement and
 * matched openComplex and closeComplex calls. closeDoc ends the document and returns the bytes.
 */
package com.torrazo.sdk.odataConnector.payloadHelper;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class XmlWritterHelper {

	XMLStreamWriter writer;
	ByteArrayOutputStream out;
	
	public XmlWritterHelper(){
		
	}

	/**
	 * Calling it again discards any document in progress and starts a new buffer.
	 */
	public void openDoc() throws XMLStreamException, FactoryConfigurationError{
		
		 out = new ByteArrayOutputStream();

		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		writer = xof.createXMLStreamWriter(out);

		writer.writeStartDocument();
		 
	}
	
	/**
	 * writeEndDocument closes any elements still open before the bytes are taken.
	 */
	public byte[] closeDoc() throws XMLStreamException{
		
		writer.writeEndDocument();
		
		writer.close();
		return out.toByteArray();
		
	}
	
	/**
	 * writeCharacters escapes markup characters such as < and &, so data is written as text.
	 */
	public void writeSimpleElement(String elementName, String data) throws XMLStreamException, FactoryConfigurationError{
		
		writer.writeStartElement(elementName);

        writer.writeCharacters(data);


        writer.writeEndElement();

		
	}
	
	public void openComplex(String elementName) throws XMLStreamException, FactoryConfigurationError{
		
		writer.writeStartElement(elementName);
		
	}
	
	public void closeComplex() throws XMLStreamException{
		
		writer.writeEndElement();
		
	}
	
	
	public static void main(String[] args) throws XMLStreamException, FactoryConfigurationError {
			
			XmlWritterHelper  xmlWritterHelper= new XmlWritterHelper();

		}

}
