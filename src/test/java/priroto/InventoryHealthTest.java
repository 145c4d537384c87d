package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Inventory, health, all sensor data and telemetry. */
public class InventoryHealthTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.14";

	/** "TYPE name=value ..." for each category, then "  name: name=value ..." for each resource. */
	static List<String> lines(Object inventory) {
		List<String> lines = new ArrayList<String>();
		// Categories keep the plug-in's order, and the tests' fixed index positions depend on that
		// order.
		for (InventoryResourceCategory category : ((Inventory) inventory).getResourceCategories()) {
			lines.add(category.getType() + properties(category.getProperties()));
			// A null resource array adds no resource lines instead of throwing.
			for (InventoryResource resource : category.getResources() == null ? new InventoryResource[0] : category.getResources()) {
				lines.add("  " + resource.getName() + ":" + properties(resource.getProperties()));
			}
		}
		return lines;
	}

	/**
	 * Expects a non-null array. Each property adds its own leading space, so an empty array leaves
	 * just the type, or the name and colon.
	 */
	static String properties(InventoryProperty[] properties) {
		StringBuilder text = new StringBuilder();
		for (InventoryProperty property : properties) {
			text.append(' ').append(property.getName()).append('=').append(property.getValue());
		}
		return text.toString();
	}

	/** Connected to the stand-in of the state file (key, value pairs changed), capabilities asked for. */
	PluginNm30Impl connectWithCapabilities(String file, String... changes) throws Exception {
		startBmc(state(file, ADDRESS, changes));
		PluginNm30Impl plugin = connect(ADDRESS);
		// The capabilities result is dropped; the call is made for what it leaves set in the
		// plug-in, and inventoryBranches skips it to reach the unsupported case.
		result(plugin::getNodeCapabilities);
		return plugin;
	}

	List<String> inventory(String file, String... changes) throws Exception {
		return lines(result(connectWithCapabilities(file, changes)::getInventoryInformationMeasurement));
	}

	@Test
	public void inspurRecordsWithTheRedfishSystem() throws Exception {
		List<String> lines = inventory("inspur-m5.properties");
		assertEquals(List.of("PROCESSOR ProcessorCount=2",
				"  : Model=Intel(R) Xeon(R) Gold 6130 CPU @ 2.10GHz TotalCores=16",
				"  : Model=Intel(R) Xeon(R) Gold 6130 CPU @ 2.10GHz TotalCores=16",
				"MEMORY MemoryCount=4 TotalCapacityGiB=128"), lines.subList(0, 4));
		// Index 6 is the third DIMM; 32768 MiB is 32 GiB.
		assertEquals("  : DimmSizeMiB=32768 MaxFrequencyMHz=2666 OperatingFrequencyMHz=2666 Manufacturer=Samsung"
				+ " PartNumber=M393A4K40CB1-CRC Type=DDR4 SerialNumber=38A1C2D003 SocketLocator=1:0:0", lines.get(6));
		assertEquals(List.of("NIC NICCount=2", "  NIC0: MacAddress=6C:92:BF:4A:10:01,6C:92:BF:4A:10:02",
				"  NIC1: MacAddress=B4:05:5D:7E:22:A0,B4:05:5D:7E:22:A1",
				"SYSTEM Manufacturer=Inspur Model=NF5280M5 SerialNumber=219360891"), lines.subList(8, 12));
		assertEquals(12, lines.size()); // no drives: the walk goes on past a component with no records
	}

	@Test
	public void sugonRecordsAlone() throws Exception { // DIMM0's size byte is 0x80: 128 GiB
		String dimm0 = state("sugon-c30.properties", ADDRESS).getProperty("sugon.3.0.0.0");
		// The size is record byte 31, which is hex characters 62 and 63 of the value. Writing 80
		// there gives 128 GiB, listed as 128 × 1024 = 131072 MiB, and the other DIMM brings the
		// total to 160.
		List<String> lines = inventory("sugon-c30.properties", "sugon.3.0.0.0", dimm0.substring(0, 62) + "80" + dimm0.substring(64));
		assertEquals(List.of("PROCESSOR ProcessorCount=2", "  CPU0: Model=Intel(R) Xeon(R) Silver 4210 CPU @ 2.20GHz",
				"  CPU1: Model=Intel(R) Xeon(R) Silver 4210 CPU @ 2.20GHz", "MEMORY MemoryCount=2 TotalCapacityGiB=160",
				"  CPU0_DIMM0: DimmSizeMiB=131072 FrequencyMHz=2666 Manufacturer=Samsung PartNumber=M393A4K40CB2-CTD"
						+ " SerialNumber=12AB0005 Type=DDR4"), lines.subList(0, 5));
		assertEquals(List.of("NIC NICCount=1", "  NIC0: MacAddress=00:1A:2B:3C:4D:5E"), lines.subList(6, 8));
	}

	@Test
	public void absentSlotsAreSkippedAndAShortReplyEmptiesTheInventory() throws Exception {
		String nic = "01000100020202B4055D7E22A0B4055D7E22A1000000000000000000000000"; // present flag 0
		assertTrue(inventory("inspur-m5.properties", "redfish", "false", "inspur.6.1", nic).contains("NIC NICCount=1"));
		// Memory record 3 is cut to two bytes, far short of 58. The job then gives no lines at
		// all, not a partial inventory.
		assertEquals(List.of(), inventory("inspur-m5.properties", "redfish", "false", "inspur.2.3", "0301"));
	}

	@Test
	public void theSugonWalkGoesOnPastAFailedRequest() throws Exception {
		assertEquals(List.of("PROCESSOR ProcessorCount=1", "  CPU1: Model=Intel(R) Xeon(R) Silver 4210 CPU @ 2.20GHz"),
				inventory("sugon-c30.properties", "sugon.2.0.0.0", "no hex").subList(0, 2)); // CPU0 goes unanswered
	}

	@Test
	public void inventoryBranches() throws Exception {
		// Redfish but no OEM inventory
		PluginNm30Impl plugin = connectWithCapabilities("inspur-m5.properties", "systemName", "Inspur NF5280M4");
		// The Redfish SYSTEM line comes first, so the changed system name left no OEM category
		// ahead of it.
		assertEquals("SYSTEM Manufacturer=Inspur Model=NF5280M5 SerialNumber=219360891",
				lines(result(plugin::getInventoryInformationMeasurement)).get(0));
		startBmc(state("sugon-c30.properties", ADDRESS));
		PluginNm30Impl unknown = connect(ADDRESS); // no capabilities asked for, no Redfish
		// Clearing the Redfish handle too leaves no inventory source, which the plug-in reports as
		// an unsupported operation.
		unknown.redfishInstance = null;
		assertTrue(error(unknown::getInventoryInformationMeasurement) instanceof PluginUnsupportedOperationException);
	}

	@Test
	public void getHealthData() throws Exception {
		// The expected text fixes both the key names and their order.
		assertEquals("{BMC=OK, OptaneDIMM 0/1/0=OK, OptaneDIMM 1/1/0=Warning, System=OK}",
				result(connectWithCapabilities("inspur-m5.properties")::getHealthData).toString());
	}

	@Test
	public void getAllSensorData() throws Exception {
		// The expected order is not alphabetical, so it follows the order the plug-in stores the
		// readings in.
		assertEquals("{Inlet Temp=24, Outlet Temp=38, CPU0 Temp=52, CPU1 Temp=49}",
				result(connectWithCapabilities("inspur-m5.properties")::getAllSensorData).toString());
	}

	@Test
	public void getTelemetryDataReadsWhatTheProfileNames() throws Exception {
		PluginNm30Impl plugin = connectWithCapabilities("inspur-m5.properties");
		// The job reports the plug-in itself as its result.
		assertSame(plugin, result(plugin::getTelemetryData));
		assertEquals(TelemetryhubDataHandler.TelemetryStage.READ_TELEMETRYHUB, plugin.telemetryStage);
		assertEquals(24, plugin.inletTemperature.current);
		assertEquals(38, plugin.outletTemperature.current);
		assertEquals(420, plugin.outletAirflow.current);
		TelemetryProfile inletOnly = new TelemetryProfile();
		// The chained assignment switches off both outlet readings, so inlet is the only reading
		// the profile names.
		inletOnly.outletTemperature = inletOnly.outletAirflow = false;
		plugin.setTelemetryProfile(inletOnly);
		// Clearing the field first shows that the second read leaves it untouched.
		plugin.outletAirflow = null;
		result(plugin::getTelemetryData);
		assertEquals(null, plugin.outletAirflow);
	}
}
