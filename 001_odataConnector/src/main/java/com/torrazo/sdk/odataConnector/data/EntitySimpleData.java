package com.torrazo.sdk.odataConnector.data;

/**
 * One parsed payload element: its name, and its text, its children (an ArrayList of
 * EntitySimpleData) or null.
 */
public class EntitySimpleData {

	public enum Type {
		Unknown, Simple, Complex
	}

	private String name;
	private Object data;
	private Type elementGeneralType = Type.Unknown;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Type getElementGeneralType() {
		return elementGeneralType;
	}

	public void setElementGeneralType(Type elementGeneralType) {
		this.elementGeneralType = elementGeneralType;
	}

	@Override
	public String toString() {
		return name + "=" + data;
	}
}
