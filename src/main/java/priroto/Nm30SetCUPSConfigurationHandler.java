/*
 * Enables CUPS on the BMC and, only once that request succeeds, starts the plug-in's periodic CUPS
 * sampling before reporting Boolean.TRUE.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Set CUPS Configuration (enable), then the plug-in's CUPS task samples at that period. */
public class Nm30SetCUPSConfigurationHandler extends Nm15HandlerBase {
	private final PluginNm30Impl plugin;
	private final int samplingPeriod;

	public Nm30SetCUPSConfigurationHandler(NodeCommEventHandler handler, Nm30Commands commands, PluginNm30Impl plugin,
			int samplingPeriod) {
		super(handler, commands);
		this.plugin = plugin;
		this.samplingPeriod = samplingPeriod;
	}

	@Override
	public int start() {
		sendNmRequest(0x66, (byte) 0x01);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		// Scheduling waits for a good reply, so a BMC that refuses the request gets no CUPS task
		// from this handler.
		if (replyData(result, error) != null) {
			plugin.scheduleCUPSTask(samplingPeriod);
			externalEventHandler.handleEvent(Boolean.TRUE, null);
		}
		return 0;
	}
}
