// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin;

/** The console's mark of a Node Manager 3.0 plug-in. */
public interface NM30Mgmt {
}
