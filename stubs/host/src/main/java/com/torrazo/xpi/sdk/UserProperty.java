/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.xpi.sdk;

public class UserProperty {

	public enum XpiType { Alpha, Numeric, Logical, Blob }

	public enum Direction { In, Out }

	private final Object value;

	/** The type and direction are the host's to read; the connectors read the value alone. */
	public UserProperty(String xpiType, String direction, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
