// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.nmlib;

import ni.ipmilib.IpmiInstance;

/** The IPMI connection to a node and what is known of its Node Manager. */
public class Nm15Commands {
	private final IpmiInstance ipmiInstance = new IpmiInstance();
	private boolean connectionState = false;
	private String model = "";
	private String nmVersion = "";

	public IpmiInstance getIpmiInstance() {
		return ipmiInstance;
	}

	public boolean getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(boolean connectionState) {
		this.connectionState = connectionState;
	}

	/** The platform string (the BMC's system name). */
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** "3.0", "4.0" or "5.0". */
	public String getNmVersion() {
		return nmVersion;
	}

	public void setNmVersion(String nmVersion) {
		this.nmVersion = nmVersion;
	}

	public String getBmcIp() {
		return ipmiInstance.getAddress();
	}

	public byte getRsAddr() {
		return 0x20;
	}

	public byte getRqAddr() {
		return (byte) 0x81;
	}
}
