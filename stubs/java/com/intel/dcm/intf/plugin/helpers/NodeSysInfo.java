// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String model;
	public String manufacturer;
	public String serialNumber;
	public String biosVersion;
	public String bmcVersion;
}
