/*
 * Reports the platform's power range as an int[] of minimum then maximum watts, taken from one NM
 * Get Capabilities reply.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Get Capabilities of the platform: int[] {min, max} power in watts. */
public class Nm30GetNodePowerDrawRangeHandler extends Nm15HandlerBase {
	public Nm30GetNodePowerDrawRangeHandler(NodeCommEventHandler handler, Nm30Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		sendNmRequest(0xC9, (byte) 0, (byte) 0x10);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			// Maximum is read at offset 4 and minimum at 6, each two bytes low first, then swapped
			// into order; bytes 20 03 64 00 give {100, 800}.
			externalEventHandler.handleEvent(new int[] { ByteArrayUtil.int2FromByteArrayLsbFirst(data, 6),
					ByteArrayUtil.int2FromByteArrayLsbFirst(data, 4) }, null);
		}
		return 0;
	}
}
