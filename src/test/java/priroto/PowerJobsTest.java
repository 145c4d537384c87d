package priroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.MeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import org.junit.Test;

/** Power, thermal and airflow readings, sampling periods, power policies, draw range and PTU. */
public class PowerJobsTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.12";
	static final StatisticsDomainId PLATFORM = StatisticsDomainId.ENTIRE_PLATFORM;

	static int power(PluginNm30Impl plugin, StatisticsDomainId domain) throws Exception {
		return ((MeasurementData) result(h -> plugin.getNodePowerMeasurementEx(h, domain))).current;
	}

	static ControlPolicy policy(int watts) {
		ControlPolicy policy = new ControlPolicy();
		policy.powerLimit = watts;
		policy.correctionTime = 6000;
		return policy;
	}

	@Test
	public void readingsOfEachDomainAndThePlatform() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		StatisticsDomainId[] domains = { PLATFORM, StatisticsDomainId.CPU, StatisticsDomainId.MEMORY, StatisticsDomainId.HPIO };
		int[] watts = { 210, 95, 30, 25 };
		for (int i = 0; i < domains.length; i++) {
			StatisticsDomainId domain = domains[i];
			SamplingPeriod range = ((SamplingPeriod[]) result(h -> plugin.getAvailablePowerSamplingPeriodsEx(h, domain)))[0];
			assertEquals(1, range.minVal);
			assertEquals(3600, range.maxVal);
			assertEquals(watts[i], power(plugin, domain));
		}
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.CPU)));
		assertArrayEquals(new byte[] { 0x57, 1, 0, 1, 60, 0 }, bmc.lastRequest(0x2E, 0xD0));
		assertArrayEquals(new int[] { 100, 600 }, (int[]) result(h -> plugin.getNodePowerDrawRange(h, PLATFORM)));
		assertEquals(Boolean.TRUE, result(plugin::launchPTU));
		assertEquals(38, ((ThermalMeasurementData) result(plugin::getNodeOutletThermalMeasurement)).current);
		assertEquals(420, ((AirflowMeasurementData) result(plugin::getNodeAirflowMeasurement)).current);
	}

	@Test
	public void aPolicyCapsItsDomainUntilRemovedOrCleared() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		assertEquals(Boolean.TRUE, result(h -> plugin.setNodePowerControlPolicyEx(h, policy(150), PLATFORM)));
		assertTrue(power(plugin, PLATFORM) <= 150);
		assertTrue(((MeasurementData) result(plugin::getNodePowerMeasurementInCorrectionTime)).current <= 150);
		assertEquals(Boolean.TRUE, result(h -> plugin.removeNodePowerControlPolicyEx(h, PLATFORM)));
		assertEquals(210, power(plugin, PLATFORM));
		// no policy left to remove: the BMC's error reaches the caller
		assertTrue(error(h -> plugin.removeNodePowerControlPolicyEx(h, PLATFORM)) instanceof PluginOperationFailedException);

		assertEquals(Boolean.TRUE, result(h -> plugin.setNodePowerControlPolicyEx(h, policy(150), PLATFORM)));
		assertEquals(Boolean.TRUE, result(h -> plugin.setNodePowerControlPolicyEx(h, policy(50), StatisticsDomainId.CPU)));
		assertEquals(50, power(plugin, StatisticsDomainId.CPU));
		assertEquals(Boolean.TRUE, result(plugin::clearAllNodePowerControlPolicies));
		assertEquals(210, power(plugin, PLATFORM));
		assertEquals(95, power(plugin, StatisticsDomainId.CPU));
	}

	@Test
	public void hardCappingAsksForAggressiveCorrection() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		for (String hard : new String[] { "false", "true" }) {
			PluginNm30Impl plugin = connect(ADDRESS, "HARD_CAPPING", hard);
			assertEquals(Boolean.TRUE, result(h -> plugin.setNodePowerControlPolicyEx(h, policy(150), PLATFORM)));
			assertEquals(hard, Boolean.parseBoolean(hard), (bmc.lastRequest(0x2E, 0xC1)[5] & 0x40) != 0);
		}
	}

	@Test
	public void anErrorCompletionCodeReachesTheHandler() throws Exception {
		startBmc(state("sugon-c30.properties", ADDRESS));
		PluginNm30Impl plugin = connect(ADDRESS);
		Throwable error = error(h -> plugin.setNodePowerControlPolicyEx(h, policy(9000), PLATFORM));
		assertTrue(error instanceof PluginOperationFailedException);
		assertTrue(error.getMessage(), error.getMessage().contains("0x82"));
	}
}
