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

import org.junit.Before;
import org.junit.Test;

/** Power, thermal and airflow readings, sampling periods, power policies, draw range and PTU. */
public class PowerJobsTest extends StandInTestBase {
	static final String ADDRESS = "127.0.0.12";
	static final StatisticsDomainId PLATFORM = StatisticsDomainId.ENTIRE_PLATFORM;
	static final StatisticsDomainId CPU = StatisticsDomainId.CPU;
	PluginNm30Impl plugin;

	@Before
	public void connectToAnInspurNode() throws Exception {
		startBmc(state("inspur-m5.properties", ADDRESS));
		plugin = connect(ADDRESS);
	}

	int power(StatisticsDomainId domain) throws Exception {
		// The current field of the domain-power statistic; while a policy stands, it is the lower
		// of the state's power and the policy's limit.
		return ((MeasurementData) result(h -> plugin.getNodePowerMeasurementEx(h, domain))).current;
	}

	static ControlPolicy policy(int watts) {
		ControlPolicy policy = new ControlPolicy();
		policy.powerLimit = watts;
		policy.correctionTime = 6000;
		return policy;
	}

	Object setPolicy(int watts, StatisticsDomainId domain) throws Exception {
		return result(h -> plugin.setNodePowerControlPolicyEx(h, policy(watts), domain));
	}

	@Test
	public void getNodePowerMeasurementExOfEachDomain() throws Exception {
		StatisticsDomainId[] domains = { PLATFORM, CPU, StatisticsDomainId.MEMORY, StatisticsDomainId.HPIO };
		// The uncapped power of each domain, in the same order as domains.
		int[] watts = { 210, 95, 30, 25 };
		for (int i = 0; i < domains.length; i++) {
			assertEquals(watts[i], power(domains[i]));
		}
	}

	@Test
	public void getAvailablePowerSamplingPeriodsEx() throws Exception {
		SamplingPeriod range = ((SamplingPeriod[]) result(h -> plugin.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.HPIO)))[0];
		assertEquals(1, range.minVal);
		assertEquals(3600, range.maxVal);
	}

	@Test
	public void setPowerSamplingPeriodEx() throws Exception {
		assertEquals(Boolean.TRUE, result(h -> plugin.setPowerSamplingPeriodEx(h, 60, CPU)));
		// After the IANA bytes 57 01 00, byte 3 is the domain (1 for CPU) and bytes 4 and 5 hold
		// the 60 s period, LSB first.
		assertArrayEquals(new byte[] { 0x57, 1, 0, 1, 60, 0 }, bmc.lastRequest(0x2E, 0xD0));
	}

	@Test
	public void getNodePowerDrawRange() throws Exception {
		assertArrayEquals(new int[] { 100, 600 }, (int[]) result(h -> plugin.getNodePowerDrawRange(h, PLATFORM)));
	}

	@Test
	public void launchPTU() throws Exception {
		assertEquals(Boolean.TRUE, result(plugin::launchPTU));
		// Byte 3, 01, asks for a launch.
		assertArrayEquals(new byte[] { 0x57, 1, 0, 1 }, bmc.lastRequest(0x2E, 0x60));
	}

	@Test
	public void getNodeOutletThermalMeasurement() throws Exception {
		assertEquals(38, ((ThermalMeasurementData) result(plugin::getNodeOutletThermalMeasurement)).current);
	}

	@Test
	public void getNodeAirflowMeasurement() throws Exception {
		assertEquals(420, ((AirflowMeasurementData) result(plugin::getNodeAirflowMeasurement)).current);
	}

	@Test
	public void setNodePowerControlPolicyExCapsItsDomain() throws Exception {
		assertEquals(Boolean.TRUE, setPolicy(150, PLATFORM));
		// Only the capped domain changes: the platform drops from 210 W to 150 W, while CPU keeps
		// 95 W.
		assertEquals(150, power(PLATFORM));
		assertEquals(95, power(CPU));
	}

	@Test
	public void getNodePowerMeasurementInCorrectionTime() throws Exception {
		setPolicy(150, PLATFORM);
		// The policy's own statistic is capped the same way, so it reports 150.
		assertEquals(150, ((MeasurementData) result(plugin::getNodePowerMeasurementInCorrectionTime)).current);
	}

	@Test
	public void removeNodePowerControlPolicyEx() throws Exception {
		setPolicy(150, PLATFORM);
		assertEquals(Boolean.TRUE, result(h -> plugin.removeNodePowerControlPolicyEx(h, PLATFORM)));
		// Once the policy is removed, the platform reads its uncapped 210 again.
		assertEquals(210, power(PLATFORM));
		// no policy left to remove: the BMC's error reaches the caller
		assertTrue(error(h -> plugin.removeNodePowerControlPolicyEx(h, PLATFORM)) instanceof PluginOperationFailedException);
	}

	@Test
	public void clearAllNodePowerControlPolicies() throws Exception {
		setPolicy(150, PLATFORM);
		setPolicy(50, CPU);
		assertEquals(Boolean.TRUE, result(plugin::clearAllNodePowerControlPolicies));
		// Both domains are back to their uncapped 210 and 95.
		assertEquals(210, power(PLATFORM));
		assertEquals(95, power(CPU));
	}

	@Test
	public void hardCappingAsksForAggressiveCorrection() throws Exception {
		for (String hard : new String[] { "false", "true" }) {
			// The local plugin shadows the field, so each lambda uses the plug-in connected with
			// that HARD_CAPPING value.
			PluginNm30Impl plugin = connect(ADDRESS, "HARD_CAPPING", hard);
			assertEquals(Boolean.TRUE, result(h -> plugin.setNodePowerControlPolicyEx(h, policy(150), PLATFORM)));
			// Byte 5 holds the aggressive bits 6:5, where 0x40 is hard capping; it must be set
			// exactly when HARD_CAPPING is true.
			assertEquals(hard, Boolean.parseBoolean(hard), (bmc.lastRequest(0x2E, 0xC1)[5] & 0x40) != 0);
		}
	}
}
