// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.ipmilib.utils;

/** One IPMI request message; the sequence number is given when it is sent. */
public class IpmiPayloadRequest {
	private final byte rsAddr, rsLun, netFn, rqAddr, rqLun, cmd;
	private final byte[] data;

	private IpmiPayloadRequest(byte rsAddr, byte rsLun, byte netFn, byte rqAddr, byte rqLun, byte cmd, byte[] data) {
		this.rsAddr = rsAddr;
		this.rsLun = rsLun;
		this.netFn = netFn;
		this.rqAddr = rqAddr;
		this.rqLun = rqLun;
		this.cmd = cmd;
		this.data = data == null ? new byte[0] : data.clone();
	}

	public static IpmiPayloadRequest genCommand(byte rsAddr, byte rsLun, byte netFn, byte rqAddr, byte rqLun, byte cmd,
			byte[] data) {
		return new IpmiPayloadRequest(rsAddr, rsLun, netFn, rqAddr, rqLun, cmd, data);
	}

	public byte getCmd() {
		return cmd;
	}

	/** rsAddr, netFn/rsLun, checksum, rqAddr, rqSeq/rqLun, cmd, data, checksum. */
	public byte[] encode(int seq) {
		byte[] msg = new byte[7 + data.length];
		msg[0] = rsAddr;
		msg[1] = (byte) (netFn << 2 | (rsLun & 3));
		msg[2] = checksum(msg, 0, 2);
		msg[3] = rqAddr;
		msg[4] = (byte) (seq << 2 | (rqLun & 3));
		msg[5] = cmd;
		System.arraycopy(data, 0, msg, 6, data.length);
		msg[msg.length - 1] = checksum(msg, 3, msg.length - 1);
		return msg;
	}

	/** Two's complement of the sum of msg[from..to). */
	static byte checksum(byte[] msg, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += msg[i];
		}
		return (byte) -sum;
	}
}
