// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** An in-band connection to the node's operating system over SSH. */
public class InbandCommandInstance {
	private final InbandOSType osType;
	private final String address;
	private int port = 22;

	private InbandCommandInstance(InbandOSType osType, String address) {
		this.osType = osType;
		this.address = address;
	}

	/** The user and password would open the SSH session; the stand-in only checks the port. */
	public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user, String password) {
		return new InbandCommandInstance(osType, address);
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Checks on its own thread that the SSH port answers and logs when it does not; the plug-in passes notify false. */
	public void connect(NodeCommEventHandler handler, boolean notify) {
		new Thread(() -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address, port), 5000);
			} catch (IOException e) {
				PluginLogger.warn("In-band " + osType.value() + " SSH port " + address + ":" + port + " does not answer");
			}
		}).start();
	}
}
