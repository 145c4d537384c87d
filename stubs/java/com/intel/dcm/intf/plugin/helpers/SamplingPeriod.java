// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** A sampling-period range in seconds. */
public class SamplingPeriod {
	public int minVal;
	public int maxVal;
}
