// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
	/** watts */
	public int powerLimit;
	/** milliseconds */
	public int correctionTime;
}
