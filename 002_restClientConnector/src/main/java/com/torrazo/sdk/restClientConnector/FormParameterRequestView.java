/*
 * JAXB-bound description of one form parameter: its name, part type, content type and encoding
 * type, each a string mapped by field access to its own XML element. It has no @XmlRootElement, so
 * it is marshalled as an item inside FormParameterRequestList rather than as a document of its
 * own.
 */
package com.torrazo.sdk.restClientConnector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class FormParameterRequestView {

	/**
	 * The XML element names differ from the field names, so renaming a field keeps the XML shape,
	 * while changing a name here changes the XML.
	 */
	@XmlElement(name="FormParameterRequestName")
    private String formParametername;
    
    @XmlElement(name="PartTypeElement")
    private String formParameterPartType;
    
    @XmlElement(name="ContentTypeElement")
    private String formParameterContentType;
    
    @XmlElement(name="EncodingTypeElement")
    private String formParameterEncodingType;

	public String getFormParametername() {
		return formParametername;
	}

	public void setFormParametername(String formParametername) {
		this.formParametername = formParametername;
	}

	public String getFormParameterPartType() {
		return formParameterPartType;
	}

	public void setFormParameterPartType(String formParameterPartType) {
		this.formParameterPartType = formParameterPartType;
	}

	public String getFormParameterContentType() {
		return formParameterContentType;
	}

	public void setFormParameterContentType(String formParameterContentType) {
		this.formParameterContentType = formParameterContentType;
	}

	public String getFormParameterEncodingType() {
		return formParameterEncodingType;
	}

	public void setFormParameterEncodingType(String formParameterEncodingType) {
		this.formParameterEncodingType = formParameterEncodingType;
	}


    
}
