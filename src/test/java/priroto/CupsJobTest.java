/*
 * Exercises CUPS monitoring end to end: enabling it through setPowerSamplingPeriodEx, taking
 * samples by running the plug-in's CUPS task on the test thread, and reading the averaged values
 * back through getNodePowerMeasurementEx. The executor is blocked for the whole test, so no sample
 * is taken on a timer.
 */
package priroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** CUPS monitoring: DYNAMIC_CUPS_DATA. */
public class CupsJobTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.13";
	static final StatisticsDomainId CUPS = StatisticsDomainId.DYNAMIC_CUPS_DATA;
	final CountDownLatch release = new CountDownLatch(1);

	/** Holds the one CUPS executor thread, so that only the test takes samples, whatever the time. */
	@Before
	public void holdTheExecutor() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		PluginNm30Impl.getExecutorServiceInstance().submit(() -> {
			held.countDown();
			return release.await(60, TimeUnit.SECONDS);
		});
		// Waiting on held makes sure the blocker is running, not merely queued, before the test
		// begins.
		held.await();
	}

	/** Disconnecting cancels the scheduled tasks before the executor runs again. */
	@After
	public void releaseTheExecutor() throws Exception {
		disconnectAndStop();
		release.countDown();
	}

	static int[] cups(PluginNm30Impl plugin) throws Exception {
		DynamicCUPSData data = (DynamicCUPSData) result(h -> plugin.getNodePowerMeasurementEx(h, CUPS));
		// Values are the window averages; -1 means no valid value in the window.
		return new int[] { data.CPUUsed, data.MemoryUsed, data.DiskUsed };
	}

	/** Runs the CUPS task once; the next request on the same IPMI session waits for its reply. */
	static void sample(PluginNm30Impl plugin) throws Exception {
		plugin.cupsTask.run();
		// Its result is ignored; only the wait matters.
		event(h -> plugin.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
	}

	@Test
	public void samplesAreAveragedAndReported() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		assertEquals(0, ((SamplingPeriod[]) result(h -> plugin.getAvailablePowerSamplingPeriodsEx(h, CUPS)))[0].minVal);
		// With no sample yet every value is -1.
		assertArrayEquals(new int[] { -1, -1, -1 }, cups(plugin));
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 60, CUPS)));
		sample(plugin);
		assertArrayEquals(new int[] { 45, 30, -1 }, cups(plugin));

		// a failed sample is reported until a later one succeeds
		stopBmc();
		sample(plugin);
		assertNotNull(plugin.cupsExcp);
		// While cupsExcp is set, reading CUPS reports an error instead of data.
		error(h -> plugin.getNodePowerMeasurementEx(h, CUPS));
		startBmc(state("inspur-m5.properties", ADDRESS));
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 20, CUPS))); // under one 30 s sample
		sample(plugin);
		// A good sample clears cupsExcp and the earlier values are reported again.
		assertNull(plugin.cupsExcp);
		assertArrayEquals(new int[] { 45, 30, -1 }, cups(plugin));
	}

	@Test
	public void aBmcWithoutCupsSchedulesNothing() throws Exception {
		startBmc(state("sugon-c30.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		error(h -> plugin.setPowerSamplingPeriodEx(h, 60, CUPS));
		// The failed enable leaves cupsTask null, so no sampling was scheduled.
		assertNull(plugin.cupsTask);
	}

	@Test
	public void theWindowAveragesValidValuesOfTheLastSamples() throws Exception {
		Properties state = state("inspur-m5.properties", ADDRESS);
		startBmc(state);
		PluginNm30Impl plugin = connect(ADDRESS);
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 90, CUPS))); // three samples
		int[][] samples = { { 10, 0xFFFF, 5 }, { 20, 0xFFFF, 0xFFFF }, { 30, 40, 7 }, { 40, 0xFFFF, 0xFFFF } };
		// Each average counts only non-0xFFFF values: after the third sample CPU is (10+20+30)/3 =
		// 20 and disk (5+7)/2 = 6, and after the fourth CPU is (20+30+40)/3 = 30.
		int[][] averages = { { 10, -1, 5 }, { 15, -1, 5 }, { 20, 40, 6 }, { 30, 40, 7 } }; // the first sample drops out
		for (int i = 0; i < samples.length; i++) {
			for (int j = 0; j < 3; j++) {
				// These keys are set on the Properties the BMC was started with, and each
				// following sample reads the new values.
				state.setProperty(new String[] { "cups.cpu", "cups.memory", "cups.io" }[j], "" + samples[i][j]);
			}
			sample(plugin);
			assertArrayEquals(averages[i], cups(plugin));
		}
	}
}
