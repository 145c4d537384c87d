/*
 * Removes domain 0's policies by ID: start asks NM Get Capabilities for the slot count, then each
 * reply in handleEvent sends the remove of the next ID until the count is reached, when
 * Boolean.TRUE is reported.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Removes policy IDs 0 up to the platform's max concurrent settings (from NM Get Capabilities);
 * an ID with no policy is not an error.
 */
public class Nm30ClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase {
	private static final int POLICY_ID_INVALID = 0x80;

	private int maxSettings = -1;
	private int policyId;

	public Nm30ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		sendNmRequest(0xC9, (byte) 0, (byte) 0x10);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		// Once the count is known, completion code 0x80 (no policy at that ID) advances like a
		// success; with a count of 3, IDs 0, 1 and 2 are each removed once, then TRUE.
		if (maxSettings >= 0 && error == null && ((IpmiPayloadResponse) result).getCompletionCode() == POLICY_ID_INVALID) {
			policyId++;
		} else {
			byte[] data = replyData(result, error);
			if (data == null) {
				return 0;
			}
			// The first good reply is the capabilities one; a count of 0 reports TRUE at once.
			if (maxSettings < 0) {
				maxSettings = data[3] & 0xFF;
			} else {
				policyId++;
			}
		}
		if (policyId < maxSettings) {
			sendNmRequest(0xC1, Nm30RemoveNodePowerControlPolicyHandler.removePolicy((byte) 0, (byte) policyId));
		} else {
			externalEventHandler.handleEvent(Boolean.TRUE, null);
		}
		return 0;
	}
}
