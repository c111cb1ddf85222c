/* Stand-in for the integration server (host): runs one step call the way the host does. */
package com.torrazo.xpi.host;

import com.torrazo.xpi.sdk.SDKException;
import com.torrazo.xpi.sdk.UserProperty;
import com.torrazo.xpi.sdk.step.IStep;
import com.torrazo.xpi.sdk.step.StepGeneralParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Usage: StepRunner FILE.properties. The file names the step (step=class), its resource
 * (resource.NAME=), user properties (property.NAME=, Alpha/In), environment settings (env.NAME=)
 * and the payload file (payload=, relative to the properties file). Prints the properties the step
 * returns, one "name = value" a line.
 */
public final class StepRunner {

	private StepRunner() {
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		StepGeneralParams params = new StepGeneralParams();
		for (String name : props.stringPropertyNames()) {
			String value = props.getProperty(name);
			if (name.startsWith("resource."))
				params.getResourceObject().put(name.substring(9), value);
			else if (name.startsWith("property."))
				params.getUserProperties().put(name.substring(9), new UserProperty(
						UserProperty.XpiType.Alpha.name(), UserProperty.Direction.In.name(), value));
			else if (name.startsWith("env."))
				params.getEnviromentSettings().put(name.substring(4), value);
			else if (name.equals("payload"))
				params.setPayloadOBject(Files.readAllBytes(file.getAbsoluteFile().getParentFile().toPath().resolve(value)));
		}
		IStep step = (IStep) Class.forName(props.getProperty("step")).getDeclaredConstructor().newInstance();
		try {
			step.invoke(params);
		} catch (SDKException e) {
			System.out.println("SDKException " + e.getCode() + ": " + e.getMessage());
			System.exit(1);
		}
		for (Map.Entry<String, UserProperty> entry : new TreeMap<String, UserProperty>(params.getUserProperties()).entrySet()) {
			Object value = entry.getValue().getValue();
			System.out.println(entry.getKey() + " = " + (value instanceof byte[] ? new String((byte[]) value) : value));
		}
	}
}
