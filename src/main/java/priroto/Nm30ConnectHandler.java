package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Get Device ID gives the manufacturer ID, NM Get Version the NM version and System Info
 * parameter 2 the platform string; then the connection stands and Boolean.TRUE is reported.
 */
public class Nm30ConnectHandler extends Nm15HandlerBase {
	// NM Get Version codes 01 to 07
	private static final String[] NM_VERSIONS = { "1.0", "1.5", "2.0", "2.5", "3.0", "4.0", "5.0" };

	private int step;

	public Nm30ConnectHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		step = 0;
		sendRequest(0x06, 0x01);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		// the system name is optional: a BMC that does not support it leaves the model empty
		byte[] data = step == 2 ? optionalReplyData(result, error) : replyData(result, error);
		if (data == null) {
			return 0;
		}
		switch (step++) {
		case 0:
			nm15Commands.getIpmiInstance().setManufacturerId(ByteArrayUtil.intXFromByteArrayLsbFirst(data, 6, 3) & 0xFFFFF);
			sendNmRequest(0xCA);
			break;
		case 1:
			if (data[3] < 1 || data[3] > NM_VERSIONS.length) {
				fail(new PluginOperationFailedException("Unknown Node Manager version code " + data[3]));
				break;
			}
			nm15Commands.setNmVersion(NM_VERSIONS[data[3] - 1]);
			sendRequest(0x06, 0x59, (byte) 0, (byte) 2, (byte) 0, (byte) 0); // System Info parameter 2: system name
			break;
		default:
			nm15Commands.setModel(Nm30GetSysInfoHandler.systemInfoString(data));
			nm15Commands.setConnectionState(true);
			externalEventHandler.handleEvent(Boolean.TRUE, null);
		}
		return 0;
	}
}
