package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Get Statistics, mode 11: the power of the domain's policy over its correction time. */
public class Nm30GetPowerMeasurementInCorrectionTimeHandler extends Nm15HandlerBase {
	private final byte domain;

	public Nm30GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler handler, Nm30Commands commands, byte domain) {
		super(handler, commands);
		this.domain = domain;
	}

	@Override
	public int start() {
		// the policy ID of a domain's policy is the domain number
		sendNmRequest(0xC8, (byte) 0x11, domain, domain);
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
