package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * NM Get Capabilities of the platform gives power monitoring and control, Get CUPS Capabilities
 * gives CUPS when it is enabled, and on NM 4.0/5.0 the persistent-memory DIMM list fills the
 * plug-in's optaneDIMMs.
 */
public class Nm30GetNodeCapabilitiesHandler extends Nm15HandlerBase {
	private final PluginNm30Impl plugin;
	private final NodeCapabilities capabilities = new NodeCapabilities();
	private int step;

	public Nm30GetNodeCapabilitiesHandler(PluginNm30Impl plugin, NodeCommEventHandler handler, Nm30Commands commands) {
		super(handler, commands);
		this.plugin = plugin;
	}

	@Override
	public int start() {
		step = 0;
		sendNmRequest(0xC9, (byte) 0, (byte) 0x10);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		// CUPS and the DIMM list are optional: a BMC that refuses them only lacks that capability
		byte[] data = step == 0 ? replyData(result, error) : optionalReplyData(result, error);
		if (data == null) {
			return 0;
		}
		switch (step++) {
		case 0:
			capabilities.addCapability(NodeCapabilityType.MONITORING_POWER_CAPABILITY);
			capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_CAPABILITY);
			sendNmRequest(0x64);
			return 0;
		case 1:
			if (data.length > 3 && (data[3] & 0x01) != 0) {
				capabilities.addCapability(NodeCapabilityType.MONITORING_CUPS_CAPABILITY);
			}
			String version = nm15Commands.getNmVersion();
			if (version.equals("4.0") || version.equals("5.0")) {
				sendNmRequest(0x4C);
				return 0;
			}
			break;
		default:
			plugin.optaneDIMMs.clear();
			for (int i = 0; data.length > 3 && i < data[3]; i++) {
				plugin.optaneDIMMs.add(new OptaneDIMM(data[4 + 3 * i], data[5 + 3 * i], data[6 + 3 * i]));
			}
		}
		externalEventHandler.handleEvent(capabilities, null);
		return 0;
	}
}
