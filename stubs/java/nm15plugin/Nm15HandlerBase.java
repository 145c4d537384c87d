// Stand-in for the console's older Node Manager plug-ins (no registry serves them): only the members this plug-in calls.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.MeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

/**
 * A chain of IPMI requests: start() sends the first, handleEvent takes each reply and sends the
 * next, and the result or the error goes to externalEventHandler once. Command layouts: see the
 * table at the top of bmc.BmcStandIn.
 */
public abstract class Nm15HandlerBase implements NodeCommEventHandler {
	protected static final int NM_NETFN = 0x2E;

	protected NodeCommEventHandler externalEventHandler;
	protected Nm15Commands nm15Commands;

	public Nm15HandlerBase(NodeCommEventHandler handler, Nm15Commands commands) {
		externalEventHandler = handler;
		nm15Commands = commands;
	}

	public abstract int start();

	/** For a command that only succeeds or fails: Boolean.TRUE once it succeeded. */
	@Override
	public int handleEvent(Object result, Throwable error) {
		if (replyData(result, error) != null) {
			externalEventHandler.handleEvent(Boolean.TRUE, null);
		}
		return 0;
	}

	/** Sends a request to the BMC; the reply comes back to handleEvent. */
	protected void sendRequest(int netFn, int cmd, byte... data) {
		nm15Commands.getIpmiInstance().sendRequestGetResponse(IpmiPayloadRequest.genCommand(nm15Commands.getRsAddr(),
				(byte) 0, (byte) netFn, nm15Commands.getRqAddr(), (byte) 0, (byte) cmd, data), this);
	}

	/** Sends a Node Manager request: Intel's IANA number 57 01 00, then data. */
	protected void sendNmRequest(int cmd, byte... data) {
		byte[] nmData = new byte[3 + data.length];
		nmData[0] = 0x57;
		nmData[1] = 0x01;
		System.arraycopy(data, 0, nmData, 3, data.length);
		sendRequest(NM_NETFN, cmd, nmData);
	}

	/** The data after the completion code, or null once the error has gone to fail(). */
	protected byte[] replyData(Object result, Throwable error) {
		try {
			if (error != null) {
				throw error;
			}
			IpmiPayloadResponse response = (IpmiPayloadResponse) result;
			response.verifySuccessfulCompletion();
			return response.getAddData();
		} catch (Throwable t) {
			fail(t instanceof PluginOperationFailedException ? t : new PluginOperationFailedException(t.toString()));
			return null;
		}
	}

	/** Like replyData, but a completion code other than 0 gives an empty array instead of an error. */
	protected byte[] optionalReplyData(Object result, Throwable error) {
		if (error == null && ((IpmiPayloadResponse) result).getCompletionCode() != 0) {
			return new byte[0];
		}
		return replyData(result, error);
	}

	protected void fail(Throwable error) {
		externalEventHandler.handleEvent(null, error);
	}

	/** Current, minimum, maximum and average from a Get Statistics reply. */
	protected static <T extends MeasurementData> T statistics(T into, byte[] data) {
		into.current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3);
		into.minimum = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 5);
		into.maximum = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 7);
		into.average = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 9);
		return into;
	}
}
