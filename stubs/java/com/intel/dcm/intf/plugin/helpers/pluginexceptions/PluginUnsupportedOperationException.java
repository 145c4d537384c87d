// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends RuntimeException {
	public PluginUnsupportedOperationException(String message) {
		super(message);
	}
}
