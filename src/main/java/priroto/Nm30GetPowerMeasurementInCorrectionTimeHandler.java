package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm20plugin.Nm20GetPowerMeasurementHandler;

/** NM Get Statistics, mode 11: the power of the domain's policy over its correction time. */
public class Nm30GetPowerMeasurementInCorrectionTimeHandler extends Nm20GetPowerMeasurementHandler {
	public Nm30GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler handler, Nm30Commands commands, byte domain) {
		super(domain, handler, commands);
	}

	@Override
	public int start() {
		// the policy ID of a domain's policy is the domain number
		sendNmRequest(0xC8, (byte) 0x11, domain, domain);
		return 0;
	}
}
