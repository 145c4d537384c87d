// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.util;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

/**
 * Waits for the expected number of events, from any threads, then reports the union of the
 * capabilities they brought; an error only when none brought capabilities.
 */
public class MergeCapabilityEventHandler implements NodeCommEventHandler {
	private final NodeCommEventHandler handler;
	private int remaining;
	private NodeCapabilities merged;
	private Throwable firstError;

	public MergeCapabilityEventHandler(NodeCommEventHandler handler, int expected) {
		this.handler = handler;
		this.remaining = expected;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		synchronized (this) {
			if (result instanceof NodeCapabilities) {
				if (merged == null) {
					merged = new NodeCapabilities();
				}
				for (NodeCapabilityType type : ((NodeCapabilities) result).getCapabilities()) {
					merged.addCapability(type);
				}
			} else if (error != null && firstError == null) {
				firstError = error;
			}
			if (--remaining != 0) {
				return 0;
			}
		}
		if (merged != null) {
			return handler.handleEvent(merged, null);
		}
		return handler.handleEvent(null, firstError != null ? firstError
				: new PluginOperationFailedException("No capabilities reported"));
	}
}
