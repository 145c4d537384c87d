package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Set Policy, remove: drops the power policy of one domain (policy ID = domain number). */
public class Nm30RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase {
	private final byte domain;

	public Nm30RemoveNodePowerControlPolicyHandler(NodeCommEventHandler handler, Nm30Commands commands, byte domain) {
		super(handler, commands);
		this.domain = domain;
	}

	/** The Set Policy data that removes one policy. */
	static byte[] removePolicy(byte domain, byte policyId) {
		byte[] data = new byte[14];
		data[0] = domain;
		data[1] = policyId;
		return data;
	}

	@Override
	public int start() {
		sendNmRequest(0xC1, removePolicy(domain, domain));
		return 0;
	}
}
