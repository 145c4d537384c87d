// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import org.json.JSONObject;

/** Takes the IPMI NodeSysInfo, fills the fields still empty from Redfish when it is there, and passes it on. */
public class GetNodeSysInfoRedfishCallbackHandler implements NodeCommEventHandler {
	private final RedfishContext redfish;
	private final NodeCommEventHandler handler;

	public GetNodeSysInfoRedfishCallbackHandler(RedfishContext redfish, NodeCommEventHandler handler) {
		this.redfish = redfish;
		this.handler = handler;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		if (error != null || redfish == null) {
			return handler.handleEvent(result, error);
		}
		NodeSysInfo info = (NodeSysInfo) result;
		redfish.getSystem((system, redfishError) -> {
			if (system != null) {
				JSONObject json = (JSONObject) system;
				info.manufacturer = fill(info.manufacturer, json, "Manufacturer");
				info.model = fill(info.model, json, "Model");
				info.serialNumber = fill(info.serialNumber, json, "SerialNumber");
				info.biosVersion = fill(info.biosVersion, json, "BiosVersion");
			}
			return handler.handleEvent(info, null);
		});
		return 0;
	}

	private static String fill(String value, JSONObject json, String key) {
		return value == null || value.isEmpty() ? json.optString(key, value) : value;
	}
}
