/*
 * Sets the statistics reporting period of one domain with a single NM request.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Set Statistics Reporting Period of one domain, in seconds. */
public class Nm30SetPowerSamplingPeriodHandler extends Nm15HandlerBase {
	private final int samplingPeriod;
	private final byte domain;

	public Nm30SetPowerSamplingPeriodHandler(int samplingPeriod, byte domain, NodeCommEventHandler handler,
			Nm30Commands commands) {
		super(handler, commands);
		this.samplingPeriod = samplingPeriod;
		this.domain = domain;
	}

	@Override
	public int start() {
		// The period goes out as two bytes, low first, so it must fit in 16 bits; 300 s becomes 2C
		// 01.
		sendNmRequest(0xD0, domain, (byte) samplingPeriod, (byte) (samplingPeriod >> 8));
		return 0;
	}
}
