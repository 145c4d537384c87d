package priroto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The plug-in's settings, read from the classpath resource /nm30.properties. */
public class Nm30Config {

	/**
	 * The provisioning tool's command is key sdptool.command. Without the key, or without the
	 * resource, it is "sdptool", found on the PATH.
	 */
	public static SDPTool.FwProvisioningConfig readFirmwareProvisioningConfig() throws IOException {
		Properties props = new Properties();
		try (InputStream in = Nm30Config.class.getResourceAsStream("/nm30.properties")) {
			if (in != null)
				props.load(in);
		}
		return new SDPTool.FwProvisioningConfig(props.getProperty("sdptool.command", "sdptool").trim());
	}
}
