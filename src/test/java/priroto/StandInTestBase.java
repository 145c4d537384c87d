package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import bmc.BmcStandIn;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;

/** Runs the plug-in against the BMC stand-in in-process, on one loopback address per test class. */
abstract class StandInTestBase {
	BmcStandIn bmc;
	final List<PluginNm30Impl> plugins = new ArrayList<PluginNm30Impl>();

	/** The provisioning tool's stand-in, whatever the PATH holds. */
	@BeforeClass
	public static void useTheToolStandIn() {
		PluginNm30Impl.fwConfig = new SDPTool.FwProvisioningConfig(new File("stubs/sdptool").getAbsolutePath());
	}

	interface Job {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	/** A state file of stubs/, at the given address, with key, value pairs changed. */
	static Properties state(String file, String address, String... changes) throws IOException {
		Properties state = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/" + file)) {
			state.load(in);
		}
		state.setProperty("address", address);
		for (int i = 0; i < changes.length; i += 2) {
			state.setProperty(changes[i], changes[i + 1]);
		}
		return state;
	}

	void startBmc(Properties state) throws Exception {
		stopBmc();
		bmc = new BmcStandIn(state);
		for (int attempt = 1;; attempt++) {
			try {
				bmc.start();
				return;
			} catch (BindException e) {
				// a tool process the plug-in just started may hold the last stand-in's socket for a moment
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	/** Disconnects every plug-in of the test, so that no background request reaches the next test's stand-in. */
	@After
	public void disconnectAndStop() throws Exception {
		for (PluginNm30Impl plugin : plugins) {
			plugin.disconnect((result, error) -> 0);
		}
		plugins.clear();
		stopBmc();
	}

	void stopBmc() {
		if (bmc != null) {
			bmc.close();
			bmc = null;
		}
	}

	/** A plug-in given the node properties of the address (and key, value pairs), not yet connected. */
	PluginNm30Impl plugin(String address, String... properties) throws Exception {
		Properties node = new Properties();
		node.setProperty("BMC_ADDRESS", address);
		node.setProperty("BMC_USERNAME", "user");
		node.setProperty("BMC_PASSWORD", "password");
		for (int i = 0; i < properties.length; i += 2) {
			node.setProperty(properties[i], properties[i + 1]);
		}
		PluginNm30Impl plugin = new PluginNm30Impl();
		plugin.setNodeProperties(node);
		plugins.add(plugin);
		return plugin;
	}

	PluginNm30Impl connect(String address, String... properties) throws Exception {
		PluginNm30Impl plugin = plugin(address, properties);
		assertEquals(Boolean.TRUE, result(plugin::connect));
		return plugin;
	}

	/** The one event the job reports: {result, error}. */
	static Object[] event(Job job) throws Exception {
		CompletableFuture<Object[]> event = new CompletableFuture<Object[]>();
		job.run((result, error) -> {
			event.complete(new Object[] { result, error });
			return 0;
		});
		return event.get(20, TimeUnit.SECONDS);
	}

	static Object result(Job job) throws Exception {
		Object[] event = event(job);
		assertNull("error", event[1]);
		return event[0];
	}

	static Throwable error(Job job) throws Exception {
		Object[] event = event(job);
		assertNotNull("error expected, got " + event[0], event[1]);
		return (Throwable) event[1];
	}
}
