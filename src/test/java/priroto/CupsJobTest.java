package priroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import org.junit.Test;

/** CUPS monitoring: DYNAMIC_CUPS_DATA. */
public class CupsJobTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.13";
	static final StatisticsDomainId CUPS = StatisticsDomainId.DYNAMIC_CUPS_DATA;

	static int[] cups(PluginNm30Impl plugin) throws Exception {
		DynamicCUPSData data = (DynamicCUPSData) result(h -> plugin.getNodePowerMeasurementEx(h, CUPS));
		return new int[] { data.CPUUsed, data.MemoryUsed, data.DiskUsed };
	}

	/** Runs the CUPS task once; the next request on the same IPMI session waits for its reply. */
	static void sample(PluginNm30Impl plugin) throws Exception {
		plugin.cupsTask.run();
		event(h -> plugin.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	static DynamicCUPSData data(int cpu, int memory, int disk) {
		DynamicCUPSData data = new DynamicCUPSData();
		data.CPUUsed = cpu;
		data.MemoryUsed = memory;
		data.DiskUsed = disk;
		return data;
	}

	@Test
	public void samplesAreAveragedAndReported() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		assertEquals(0, ((SamplingPeriod[]) result(h -> plugin.getAvailablePowerSamplingPeriodsEx(h, CUPS)))[0].minVal);
		assertArrayEquals(new int[] { -1, -1, -1 }, cups(plugin));
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 60, CUPS)));
		sample(plugin);
		assertArrayEquals(new int[] { 45, 30, -1 }, cups(plugin));

		// a failed sample is reported until a later one succeeds
		stopBmc();
		sample(plugin);
		assertNotNull(plugin.cupsExcp);
		error(h -> plugin.getNodePowerMeasurementEx(h, CUPS));
		startBmc(state("inspur-m5.properties", ADDRESS));
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 60, CUPS)));
		sample(plugin);
		assertNull(plugin.cupsExcp);
		assertArrayEquals(new int[] { 45, 30, -1 }, cups(plugin));
		plugin.closeTimerTask();
	}

	@Test
	public void aBmcWithoutCupsSchedulesNothing() throws Exception {
		startBmc(state("sugon-c30.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		error(h -> plugin.setPowerSamplingPeriodEx(h, 60, CUPS));
		assertNull(plugin.cupsTask);
	}

	@Test
	public void theWindowAveragesValidValuesOfTheLastSamples() throws Exception {
		PluginNm30Impl plugin = new PluginNm30Impl();
		plugin.scheduleCUPSTask(90); // three samples
		plugin.closeTimerTask();
		plugin.updateCUPsData(data(10, -1, 5));
		plugin.updateCUPsData(data(20, -1, -1));
		assertArrayEquals(new int[] { 15, -1, 5 }, cups(plugin));
		plugin.updateCUPsData(data(30, 40, 7));
		assertArrayEquals(new int[] { 20, 40, 6 }, cups(plugin));
		plugin.updateCUPsData(data(40, -1, -1)); // the first sample drops out
		assertArrayEquals(new int[] { 30, 40, 7 }, cups(plugin));
	}
}
