// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** Values in watts. */
public class PowerMeasurementData extends MeasurementData {
}
