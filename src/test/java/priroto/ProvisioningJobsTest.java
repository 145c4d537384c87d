package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** BIOS options, firmware provisioning and system info through the provisioning tool's stand-in. */
public class ProvisioningJobsTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.15";

	Path folder;
	SDPTool.FwProvisioningConfig config;

	@Before
	public void useTheStandInTool() throws Exception {
		folder = Files.createTempDirectory("sdptool-test");
		config = PluginNm30Impl.fwConfig;
		PluginNm30Impl.fwConfig = new SDPTool.FwProvisioningConfig(new File("stubs/sdptool").getAbsolutePath());
		String state = System.getenv().getOrDefault("SDPTOOL_STATE", System.getenv().getOrDefault("TMPDIR", "/tmp") + "/sdptool-state");
		new ProcessBuilder("rm", "-rf", state + "/" + ADDRESS).start().waitFor();
	}

	@After
	public void restore() throws Exception {
		PluginNm30Impl.fwConfig = config;
		new ProcessBuilder("rm", "-rf", folder.toString()).start().waitFor();
	}

	@Test
	public void biosOptionsIniFilesAndFirmware() throws Exception {
		PluginNm30Impl plugin = plugin(ADDRESS);
		String ini = folder.resolve("bios.ini").toString();
		assertEquals(Boolean.TRUE, result(h -> plugin.setBiosOption(h, "BootMode", "UEFI")));
		assertEquals(Boolean.TRUE, result(h -> plugin.getIni(h, ini)));
		assertEquals("BootMode=UEFI\n", Files.readString(Path.of(ini)));
		Files.writeString(Path.of(ini), "BootMode=Legacy\n");
		assertEquals(Boolean.TRUE, result(h -> plugin.deployBiosConfig(h, ini)));
		Files.delete(Path.of(ini));
		result(h -> plugin.getIni(h, ini));
		assertEquals("BootMode=Legacy\n", Files.readString(Path.of(ini)));

		Files.createDirectory(folder.resolve("fw"));
		Files.writeString(folder.resolve("fw/version"), "5.0.1\n");
		assertEquals(Boolean.TRUE, result(h -> plugin.provisionFirmware(h, false, folder.resolve("fw").toString())));
		assertEquals("5.0.1", ((NodeSysInfo) result(plugin::getNodeSysInfoBottomHalf)).biosVersion);
	}

	@Test
	public void theToolsFailureReachesTheHandler() throws Exception {
		PluginNm30Impl plugin = plugin(ADDRESS);
		String missing = folder.resolve("missing").toString();
		String message = error(h -> plugin.provisionFirmware(h, true, missing)).getMessage();
		assertTrue(message, message.contains("no such folder: " + missing));
		message = error(h -> plugin.deployBiosConfig(h, missing)).getMessage();
		assertTrue(message, message.contains("no such file: " + missing));
	}

	@Test
	public void sysInfoIsReadFromKeyValueLines() throws Exception {
		Path tool = folder.resolve("tool");
		Files.writeString(tool, "#!/bin/sh\nprintf 'Manufacturer: Inspur\\n Model :  NF5280M5 \\nno value here\\nBiosVersion: 4.1: beta\\n'\n");
		tool.toFile().setExecutable(true);
		PluginNm30Impl.fwConfig = new SDPTool.FwProvisioningConfig(tool.toString());
		NodeSysInfo info = (NodeSysInfo) result(plugin(ADDRESS)::getNodeSysInfoBottomHalf);
		assertEquals("Inspur", info.manufacturer);
		assertEquals("NF5280M5", info.model);
		assertEquals("4.1: beta", info.biosVersion);
		assertNull(info.serialNumber);
	}
}
