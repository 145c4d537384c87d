// Stand-in for the console's older Node Manager plug-ins (no registry serves them): only the members this plug-in calls.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import ni.nmlib.Nm20Commands;
import nm15plugin.Nm15HandlerBase;

/** Get Self Test Results: {"BMC": "OK" | "Warning" | "Critical"}. */
public class Nm20GetHealthDataHandler extends Nm15HandlerBase {
	public Nm20GetHealthDataHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		sendRequest(0x06, 0x04);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			Map<String, String> health = new LinkedHashMap<String, String>();
			health.put("BMC", data[0] == 0x55 ? "OK" : data[0] == 0x56 ? "Warning" : "Critical");
			externalEventHandler.handleEvent(health, null);
		}
		return 0;
	}
}
