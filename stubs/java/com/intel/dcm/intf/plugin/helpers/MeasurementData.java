// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** Current, minimum, maximum and average value of one Node Manager statistic. */
public class MeasurementData {
	public int current;
	public int minimum;
	public int maximum;
	public int average;
}
