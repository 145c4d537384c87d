// Stand-in for the console's older Node Manager plug-ins (no registry serves them): only the members this plug-in calls.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm20Commands;
import nm15plugin.Nm15HandlerBase;

/** NM Get Capabilities of one domain: its min/max statistics reporting period. */
public class Nm20GetPowerSamplingPeriodHandler extends Nm15HandlerBase {
	private final byte domain;

	public Nm20GetPowerSamplingPeriodHandler(byte domain, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
		this.domain = domain;
	}

	@Override
	public int start() {
		sendNmRequest(0xC9, domain, (byte) 0x10);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			SamplingPeriod period = new SamplingPeriod();
			period.minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 16);
			period.maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 18);
			externalEventHandler.handleEvent(new SamplingPeriod[] { period }, null);
		}
		return 0;
	}
}
