// Stand-in for the console's older Node Manager plug-ins (no registry serves them): only the members this plug-in calls.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;

import ni.nmlib.Nm20Commands;
import nm15plugin.Nm15HandlerBase;

/** NM Get Statistics, mode 01 (power) of one domain. */
public class Nm20GetPowerMeasurementHandler extends Nm15HandlerBase {
	protected final byte domain;

	public Nm20GetPowerMeasurementHandler(byte domain, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
		this.domain = domain;
	}

	@Override
	public int start() {
		sendNmRequest(0xC8, (byte) 0x01, domain, (byte) 0);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			externalEventHandler.handleEvent(statistics(new PowerMeasurementData(), data), null);
		}
		return 0;
	}
}
