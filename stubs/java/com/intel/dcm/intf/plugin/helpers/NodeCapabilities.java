// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {
	private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

	public void addCapability(NodeCapabilityType type) {
		capabilities.add(type);
	}

	public boolean isCapabilitySupported(NodeCapabilityType type) {
		return capabilities.contains(type);
	}

	public Set<NodeCapabilityType> getCapabilities() {
		return capabilities;
	}
}
