// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.ipmilib.utils;

import java.util.Arrays;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

/** One IPMI response message: rqAddr, netFn/rqLun, checksum, rsAddr, rqSeq/rsLun, cmd, completion code, data, checksum. */
public class IpmiPayloadResponse {
	private final byte[] msg;

	private IpmiPayloadResponse(byte[] msg) {
		this.msg = msg;
	}

	/** The response in msg[0..length), or null when it is too short or a checksum is wrong. */
	public static IpmiPayloadResponse decode(byte[] msg, int length) {
		if (length < 8) {
			return null;
		}
		byte[] copy = Arrays.copyOf(msg, length);
		if (IpmiPayloadRequest.checksum(copy, 0, 2) != copy[2] || IpmiPayloadRequest.checksum(copy, 3, length - 1) != copy[length - 1]) {
			return null;
		}
		return new IpmiPayloadResponse(copy);
	}

	public int getSeq() {
		return (msg[4] & 0xFF) >> 2;
	}

	public byte getCmd() {
		return msg[5];
	}

	public int getCompletionCode() {
		return msg[6] & 0xFF;
	}

	/** The data after the completion code. */
	public byte[] getAddData() {
		return Arrays.copyOfRange(msg, 7, msg.length - 1);
	}

	public void verifySuccessfulCompletion() throws PluginOperationFailedException {
		if (getCompletionCode() != 0) {
			throw new PluginOperationFailedException(String.format("IPMI command 0x%02X failed with completion code 0x%02X",
					getCmd(), getCompletionCode()));
		}
	}
}
