package priroto;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import nm15plugin.Nm15HandlerBase;

/**
 * NM Set Policy: adds or replaces the power policy of one domain (policy ID = domain number),
 * with aggressive correction when the plug-in does hard capping.
 */
public class Nm30SetNodePowerControlPolicyHandler extends Nm15HandlerBase {
	private final ControlPolicy policy;
	private final byte domain;
	private final boolean hardCapping;

	public Nm30SetNodePowerControlPolicyHandler(ControlPolicy policy, byte domain, NodeCommEventHandler handler,
			PluginNm30Impl plugin) {
		super(handler, plugin.nmCommands);
		this.policy = policy;
		this.domain = domain;
		this.hardCapping = plugin.hard_capping;
	}

	@Override
	public int start() {
		int limit = policy.powerLimit;
		int time = policy.correctionTime;
		// domain | policy enabled, policy ID, add | aggressive correction, no exception actions,
		// limit, correction time, no trigger limit, reporting period kept
		sendNmRequest(0xC1, (byte) (domain | 0x10), domain, (byte) (0x10 | (hardCapping ? 0x40 : 0)), (byte) 0,
				(byte) limit, (byte) (limit >> 8), (byte) time, (byte) (time >> 8), (byte) (time >> 16),
				(byte) (time >> 24), (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		return 0;
	}
}
