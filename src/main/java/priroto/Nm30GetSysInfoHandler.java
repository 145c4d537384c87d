package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Get Device ID gives the BMC firmware version, System Info parameter 1 the BIOS version and
 * parameter 2 the model; then the provisioning tool fills the fields still empty.
 */
public class Nm30GetSysInfoHandler extends Nm15HandlerBase {
	private final PluginNm30Impl plugin;
	private final NodeSysInfo info = new NodeSysInfo();
	private int step;

	public Nm30GetSysInfoHandler(PluginNm30Impl plugin, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
		this.plugin = plugin;
	}

	@Override
	public int start() {
		step = 0;
		sendRequest(0x06, 0x01);
		return 0;
	}

	/** The string of a System Info parameter reply: encoding at 2, length at 3, the bytes from 4. */
	static String systemInfoString(byte[] data) {
		return data.length < 4 ? "" : new String(data, 4, Math.min(data[3] & 0xFF, data.length - 4)).trim();
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		// the two System Info parameters are optional: an unsupported one stays empty
		byte[] data = step == 0 ? replyData(result, error) : optionalReplyData(result, error);
		if (data == null) {
			return 0;
		}
		switch (step++) {
		case 0:
			info.bmcVersion = (data[2] & 0x7F) + "." + String.format("%02x", data[3]);
			sendRequest(0x06, 0x59, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
			break;
		case 1:
			info.biosVersion = systemInfoString(data);
			sendRequest(0x06, 0x59, (byte) 0, (byte) 2, (byte) 0, (byte) 0);
			break;
		default:
			info.model = systemInfoString(data);
			plugin.setModel(info.model);
			try {
				plugin.getNodeSysInfoBottomHalf(new ToolInfoHandler());
			} catch (Exception e) {
				fail(e);
			}
		}
		return 0;
	}

	/** Fills the fields still empty from the provisioning tool's info, then reports the info. */
	private class ToolInfoHandler implements NodeCommEventHandler {
		public int handleEvent(Object toolInfo, Throwable toolError) {
			if (toolInfo instanceof NodeSysInfo) {
				NodeSysInfo tool = (NodeSysInfo) toolInfo;
				info.model = fill(info.model, tool.model);
				info.manufacturer = fill(info.manufacturer, tool.manufacturer);
				info.serialNumber = fill(info.serialNumber, tool.serialNumber);
				info.biosVersion = fill(info.biosVersion, tool.biosVersion);
				info.bmcVersion = fill(info.bmcVersion, tool.bmcVersion);
			}
			return externalEventHandler.handleEvent(info, null);
		}
	}

	private static String fill(String value, String other) {
		return value == null || value.isEmpty() ? other : value;
	}
}
