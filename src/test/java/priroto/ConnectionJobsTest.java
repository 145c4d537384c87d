/*
 * Each test starts a BMC at ADDRESS from a properties profile with key/value overrides, connects a
 * plug-in to it and checks what the plug-in learned or reports: identity after connect,
 * capabilities and persistent-memory DIMMs, merged system info, the Redfish context, cipher-suite
 * checks and a BMC that never answers.
 */
package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

/** connect, disconnect, node properties, capabilities, Redfish and system info. */
public class ConnectionJobsTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.11";

	@Test
	public void connectLearnsTheNodeAndDisconnectForgetsIt() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		assertEquals(37945, plugin.nmCommands.getIpmiInstance().getManufacturerId());
		// "4.0" is entry 5 of the connect handler's version table, and this version is what makes
		// getNodeCapabilities ask for the DIMM list checked below.
		assertEquals("4.0", plugin.nmCommands.getNmVersion());
		assertEquals("Inspur NF5280M5", plugin.nmCommands.getModel());

		NodeCapabilities capabilities = (NodeCapabilities) result(plugin::getNodeCapabilities);
		assertEquals(EnumSet.allOf(NodeCapabilityType.class), capabilities.getCapabilities());
		assertEquals(2, plugin.optaneDIMMs.size());
		assertNotNull(plugin.supportedCapabilities);

		assertEquals(Boolean.TRUE, result(plugin::disconnect));
		assertTrue(plugin.optaneDIMMs.isEmpty());
		assertNull(plugin.supportedCapabilities);
		assertFalse(plugin.nmCommands.getConnectionState());
	}

	@Test
	public void sysInfoTakesIpmiFirstThenRedfish() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS, "redfish.Model", "NF5280M5-R", "redfish.SerialNumber", "SN-42"));
		PluginNm30Impl plugin = connect(ADDRESS);
		NodeSysInfo info = (NodeSysInfo) result(plugin::getNodeSysInfo);
		// IPMI's model wins over the redfish.Model override because only empty fields are filled
		// from the later source, while the serial number comes from there.
		assertEquals("Inspur NF5280M5", info.model);
		assertEquals("4.1.8", info.biosVersion);
		// "4.17" is Get Device ID's major byte masked to 7 bits, a dot, and the minor byte in hex:
		// 04 and 17 give 4.17.
		assertEquals("4.17", info.bmcVersion);
		assertEquals("SN-42", info.serialNumber);
		assertEquals("Inspur", info.manufacturer);
		assertEquals("Inspur NF5280M5", plugin.getModel());
	}

	@Test
	public void connectRedfishKeepsOrDropsTheContext() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		Set<NodeCapabilityType> types = ((NodeCapabilities) result(plugin::connectRedfish)).getCapabilities();
		assertEquals(EnumSet.of(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY), types);
		assertNotNull(plugin.redfishInstance);

		startBmc(state("sugon-c30.properties", ADDRESS));
		plugin = connect(ADDRESS);
		assertTrue(((NodeCapabilities) result(plugin::connectRedfish)).getCapabilities().isEmpty());
		assertNull(plugin.redfishInstance);
	}

	@Test
	public void onlyAutoAndKnownCipherSuitesConnect() throws Exception {
		startBmc(state("sugon-c30.properties", ADDRESS));
		try {
			// Cipher suite 5 is refused by connect itself with PluginIllegalArgumentException,
			// before any reply; 17 connects.
			plugin(ADDRESS, "IPMI_CIPHER_SUITE", "5").connect((result, error) -> 0);
			throw new AssertionError("cipher suite 5 accepted");
		} catch (PluginIllegalArgumentException expected) {
		}
		connect(ADDRESS, "IPMI_CIPHER_SUITE", "17");
	}

	@Test
	public void oemInventoryNeedsManufacturerAndModel() throws Exception {
		String[][] nodes = { { "37945", "Inspur NF5280M4" }, { "27500", "Inspur NF5280M5" }, { "27500", "Sugon C30 X745" } };
		for (String[] node : nodes) {
			startBmc(state("inspur-m5.properties", ADDRESS, "redfish", "false", "manufacturerId", node[0], "systemName", node[1]));
			PluginNm30Impl plugin = connect(ADDRESS);
			NodeCapabilities capabilities = (NodeCapabilities) result(plugin::getNodeCapabilities);
			// Only the third pair passes: the first has another manufacturer ID, the second
			// another model, and with redfish set to false the capability cannot come from
			// Redfish.
			boolean oem = node == nodes[2];
			assertEquals(node[1], oem, capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY));
			assertEquals(oem, plugin.supportedCapabilities != null);
		}
	}

	@Test
	public void connectReportsASilentBmc() throws Exception {
		// No BMC is started in this test, so nothing answers at ADDRESS and connect reports
		// PluginOperationFailedException through the handler.
		assertTrue(error(plugin(ADDRESS)::connect) instanceof PluginOperationFailedException);
	}
}
