// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * An IPMI connection to one BMC: one UDP datagram per message, the IPMI LAN message without the
 * RMCP/session header. Requests run one at a time on this instance's worker thread, so a request
 * sent from inside a callback is queued behind the current one, never nested.
 */
public class IpmiInstance {
	private static final byte RS_ADDR = 0x20, RQ_ADDR = (byte) 0x81;

	private String address;
	private DatagramSocket socket;
	private ExecutorService worker;
	private int timeout = 5000;
	private int seq;
	private int manufacturerId;

	public void init(String address, int port) throws PluginInitializationException {
		close();
		try {
			InetAddress target = InetAddress.getByName(address);
			socket = new DatagramSocket();
			socket.connect(target, port);
			socket.setSoTimeout(timeout);
		} catch (IOException e) {
			throw new PluginInitializationException("Cannot open an IPMI session to " + address + ": " + e.getMessage());
		}
		this.address = address;
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ipmi-" + address);
			t.setDaemon(true);
			return t;
		});
	}

	public String getAddress() {
		return address;
	}

	public void setTimeout(int ms) {
		timeout = ms;
		try {
			if (socket != null) {
				socket.setSoTimeout(ms);
			}
		} catch (IOException e) {
			PluginLogger.warn("IPMI timeout not set: " + e.getMessage());
		}
	}

	public void setAuthenticationParams(String address, String user, String password, String key) {
		setAuthenticationParams(address, user, password, key, -1);
	}

	/** The stand-in BMC opens no authenticated session, so nothing is kept. */
	public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite) {
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
	}

	/** Sends on the worker thread; the handler gets the response, or an error on a timeout or I/O failure. */
	public void sendRequestGetResponse(IpmiPayloadRequest request, NodeCommEventHandler handler) {
		submit(handler, () -> exchange(request));
	}

	/**
	 * Walks the SDR repository: Reserve SDR Repository, Get SDR for each record, Get Sensor Reading
	 * for each full sensor record. Reports sensor name to raw reading, in record order.
	 */
	public void getSDRData(NodeCommEventHandler handler) {
		submit(handler, () -> {
			byte[] reservation = call(0x0A, 0x22, new byte[0]);
			Map<String, Integer> readings = new LinkedHashMap<String, Integer>();
			int recordId = 0;
			while (recordId != 0xFFFF) {
				byte[] sdr = call(0x0A, 0x23, new byte[] { reservation[0], reservation[1], (byte) recordId,
						(byte) (recordId >> 8), 0, (byte) 0xFF });
				recordId = ByteArrayUtil.int2FromByteArrayLsbFirst(sdr, 0);
				if (sdr[2 + 3] == 0x01) { // full sensor record: number at 7, ID string type/length at 47
					String name = new String(sdr, 2 + 48, sdr[2 + 47] & 0x1F).trim();
					readings.put(name, call(0x04, 0x2D, new byte[] { sdr[2 + 7] })[0] & 0xFF);
				}
			}
			return readings;
		});
	}

	public void close() {
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private interface Job {
		Object run() throws IOException, PluginOperationFailedException;
	}

	private void submit(NodeCommEventHandler handler, Job job) {
		try {
			worker.execute(() -> {
				Object result;
				try {
					result = job.run();
				} catch (IOException | PluginOperationFailedException e) {
					handler.handleEvent(null, e instanceof PluginOperationFailedException ? e
							: new PluginOperationFailedException("IPMI request to " + address + " failed: " + e.getMessage()));
					return;
				}
				handler.handleEvent(result, null);
			});
		} catch (RejectedExecutionException | NullPointerException e) {
			handler.handleEvent(null, new PluginOperationFailedException("No IPMI session to " + address));
		}
	}

	private byte[] call(int netFn, int cmd, byte[] data) throws IOException, PluginOperationFailedException {
		IpmiPayloadResponse response = exchange(
				IpmiPayloadRequest.genCommand(RS_ADDR, (byte) 0, (byte) netFn, RQ_ADDR, (byte) 0, (byte) cmd, data));
		response.verifySuccessfulCompletion();
		return response.getAddData();
	}

	private IpmiPayloadResponse exchange(IpmiPayloadRequest request) throws IOException {
		seq = (seq + 1) & 0x3F;
		byte[] msg = request.encode(seq);
		socket.send(new DatagramPacket(msg, msg.length));
		long deadline = System.currentTimeMillis() + timeout;
		byte[] buffer = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				throw new IOException("no answer within " + timeout + " ms");
			}
			IpmiPayloadResponse response = IpmiPayloadResponse.decode(buffer, packet.getLength());
			if (response != null && response.getSeq() == seq && response.getCmd() == request.getCmd()) {
				return response;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("no answer within " + timeout + " ms");
			}
		}
	}
}
