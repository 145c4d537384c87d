// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.util;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import ni.redfishlib.RedfishContext;

import org.json.JSONObject;

/** Adds "System" with the Redfish Status.Health to the IPMI health map; either side failing leaves the other's result. */
public class SeqMergeHealthDataHandler implements NodeCommEventHandler {
	private final NodeCommEventHandler handler;
	private final RedfishContext redfish;

	public SeqMergeHealthDataHandler(NodeCommEventHandler handler, RedfishContext redfish) {
		this.handler = handler;
		this.redfish = redfish;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int handleEvent(Object result, Throwable error) {
		Map<String, String> health = result instanceof Map ? (Map<String, String>) result : new LinkedHashMap<String, String>();
		redfish.getSystem((system, redfishError) -> {
			String status = system == null ? null : ((JSONObject) system).optJSONObject("Status", new JSONObject()).optString("Health", null);
			if (status == null) {
				return handler.handleEvent(result, error);
			}
			health.put("System", status);
			return handler.handleEvent(health, null);
		});
		return 0;
	}
}
