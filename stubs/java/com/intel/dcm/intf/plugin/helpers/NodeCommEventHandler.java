// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** Receives the one result, or the one error, of an asynchronous plug-in call. */
public interface NodeCommEventHandler {
	int handleEvent(Object result, Throwable error);
}
