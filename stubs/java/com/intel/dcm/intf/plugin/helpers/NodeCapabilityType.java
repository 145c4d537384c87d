// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	MONITORING_POWER_CAPABILITY, CONTROL_POWER_CAPABILITY, MONITORING_CUPS_CAPABILITY, MONITORING_INVENTORY_CAPABILITY
}
