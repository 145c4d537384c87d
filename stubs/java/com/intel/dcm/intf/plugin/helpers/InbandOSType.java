// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
	UNKNOW, WINDOWS, LINUX, XEN, ESX;

	public String value() {
		return name().toLowerCase();
	}
}
