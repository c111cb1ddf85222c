package com.torrazo.sdk.restClientConnector;

/**
 * A value from the mapper's PathParameter element, filling the {name} of the same name in the
 * path.
 */
public class PathParameter {

	private String parameterName;
	private String parameterValue;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}
}
