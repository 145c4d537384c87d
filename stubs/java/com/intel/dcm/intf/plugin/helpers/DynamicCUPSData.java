// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** CPU, memory and I/O usage in percent; -1 means no valid value. */
public class DynamicCUPSData {
	public int CPUUsed;
	public int MemoryUsed;
	public int DiskUsed;
}
