package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** BIOS options, firmware provisioning and system info through the provisioning tool's stand-in. */
public class ProvisioningJobsTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.15";

	Path folder;
	PluginNm30Impl plugin;

	@Before
	public void startWithAnEmptyToolState() throws Exception {
		folder = Files.createTempDirectory("sdptool-test");
		// Deletes this address's folder under SDPTOOL_STATE, or else under TMPDIR/sdptool-state,
		// or under /tmp/sdptool-state when TMPDIR is unset or empty.
		new ProcessBuilder("sh", "-c", "rm -rf \"${SDPTOOL_STATE:-${TMPDIR:-/tmp}/sdptool-state}/" + ADDRESS + "\"").start().waitFor();
		// Left unconnected; no test here calls connect.
		plugin = plugin(ADDRESS);
	}

	@After
	public void removeFolder() throws Exception {
		new ProcessBuilder("rm", "-rf", folder.toString()).start().waitFor();
	}

	/** The options that getIni writes. */
	String ini() throws Exception {
		String ini = folder.resolve("bios.ini").toString();
		assertEquals(Boolean.TRUE, result(h -> plugin.getIni(h, ini)));
		return Files.readString(Path.of(ini));
	}

	@Test
	public void setBiosOptionIsReadBackByGetIni() throws Exception {
		assertEquals(Boolean.TRUE, result(h -> plugin.setBiosOption(h, "BootMode", "UEFI")));
		// One option set gives one name=value line ending in a newline.
		assertEquals("BootMode=UEFI\n", ini());
	}

	@Test
	public void deployBiosConfig() throws Exception {
		Path ini = folder.resolve("deploy.ini");
		Files.writeString(ini, "BootMode=Legacy\n");
		assertEquals(Boolean.TRUE, result(h -> plugin.deployBiosConfig(h, ini.toString())));
		assertEquals("BootMode=Legacy\n", ini());
	}

	@Test
	public void provisionFirmwareShowsInGetNodeSysInfoBottomHalf() throws Exception {
		Files.createDirectory(folder.resolve("fw"));
		Files.writeString(folder.resolve("fw/version"), "5.0.1\n");
		assertEquals(Boolean.TRUE, result(h -> plugin.provisionFirmware(h, false, folder.resolve("fw").toString())));
		// The version file holds 5.0.1 and a newline, and biosVersion comes back without the
		// newline.
		assertEquals("5.0.1", ((NodeSysInfo) result(plugin::getNodeSysInfoBottomHalf)).biosVersion);
	}

	@Test
	public void toolAndConfigFailuresReachTheHandler() throws Exception {
		String missing = folder.resolve("missing").toString();
		String message = error(h -> plugin.provisionFirmware(h, true, missing)).getMessage();
		assertTrue(message, message.contains("no such folder: " + missing));
		PluginNm30Impl.fwConfig = null; // nm30.properties could not be read
		try {
			assertTrue(error(h -> plugin.setBiosOption(h, "BootMode", "UEFI")) instanceof PluginOperationFailedException);
		} finally {
			useTheToolStandIn();
		}
	}
}
