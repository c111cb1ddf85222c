/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.xpi.sdk.step;

import com.torrazo.xpi.sdk.UserProperty;

import java.util.HashMap;

public class StepGeneralParams {

	private HashMap<String, UserProperty> userProperties = new HashMap<String, UserProperty>();
	private HashMap<String, String> resourceObject = new HashMap<String, String>();
	private HashMap<String, String> enviromentSettings = new HashMap<String, String>();
	private byte[] payloadOBject = new byte[0];

	public HashMap<String, UserProperty> getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(HashMap<String, UserProperty> userProperties) {
		this.userProperties = userProperties;
	}

	public UserProperty getUserProperty(String name) {
		return userProperties.get(name);
	}

	public HashMap<String, String> getResourceObject() {
		return resourceObject;
	}

	public void setResourceObject(HashMap<String, String> resourceObject) {
		this.resourceObject = resourceObject;
	}

	public HashMap<String, String> getEnviromentSettings() {
		return enviromentSettings;
	}

	public void setEnviromentSettings(HashMap<String, String> enviromentSettings) {
		this.enviromentSettings = enviromentSettings;
	}

	public byte[] getPayloadOBject() {
		return payloadOBject;
	}

	public void setPayloadOBject(byte[] payloadOBject) {
		this.payloadOBject = payloadOBject;
	}
}
