// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
	ENTIRE_PLATFORM, CPU, MEMORY, HPIO, DYNAMIC_CUPS_DATA
}
