/*
 * JAXB-mapped root element FormParametersRequestTabView that wraps a list of
 * FormParameterRequestView entries; with field access, JAXB reads and sets requestParameterList
 * directly rather than through the accessors.
 */
package com.torrazo.sdk.restClientConnector;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="FormParametersRequestTabView")
@XmlAccessorType(XmlAccessType.FIELD)
public class FormParameterRequestList {

	/**
	 * Each list item is written as a FormParameterRequestView element inside a single
	 * FormParameterRequestList wrapper element.
	 */
	@XmlElementWrapper(name="FormParameterRequestList")
	@XmlElement(name="FormParameterRequestView")
	private List<FormParameterRequestView> requestParameterList;

	public List<FormParameterRequestView> getRequestParameterList() {
		return requestParameterList;
	}

	public void setRequestParameterList(List<FormParameterRequestView> requestParameterList) {
		this.requestParameterList = requestParameterList;
	}
	
}
