package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Map;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * A stage of the health chain: takes the health map of the stage before, adds
 * "OptaneDIMM socket/channel/slot" with the health of each of the plug-in's persistent-memory
 * DIMMs, and passes the map on.
 */
public class Nm30GetHealthDataHandler extends Nm15HandlerBase {
	private final PluginNm30Impl plugin;
	private Map<String, String> health;
	private int dimm;

	public Nm30GetHealthDataHandler(NodeCommEventHandler next, Nm30Commands commands, PluginNm30Impl plugin) {
		super(next, commands);
		this.plugin = plugin;
	}

	/** Asks for the health of the next DIMM, or passes the map on after the last. */
	@Override
	public int start() {
		if (dimm < plugin.optaneDIMMs.size()) {
			OptaneDIMM d = plugin.optaneDIMMs.get(dimm);
			sendNmRequest(0x4D, (byte) d.socket, (byte) d.channel, (byte) d.slot);
		} else {
			externalEventHandler.handleEvent(health, null);
		}
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int handleEvent(Object result, Throwable error) {
		if (health == null) {
			// the result of the stage before
			if (!(result instanceof Map)) {
				return externalEventHandler.handleEvent(result, error);
			}
			health = (Map<String, String>) result;
			return start();
		}
		byte[] data = replyData(result, error);
		if (data != null) {
			OptaneDIMM d = plugin.optaneDIMMs.get(dimm++);
			health.put("OptaneDIMM " + d.socket + "/" + d.channel + "/" + d.slot,
					data[3] == 0 ? "OK" : data[3] == 1 ? "Warning" : "Critical");
			start();
		}
		return 0;
	}
}
