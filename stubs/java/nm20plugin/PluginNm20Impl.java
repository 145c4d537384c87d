// Stand-in for the console's older Node Manager plug-ins (no registry serves them): only the members this plug-in calls.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;

/** The NM 2.0 plug-in: node properties, the IPMI connection, and the domains it does not handle. */
public class PluginNm20Impl {
	public static final int RMCP_PORT = 623;
	public static byte domainId_0 = 0; // entire platform
	public static byte domainId_1 = 1; // CPU
	public static byte domainId_2 = 2; // memory

	public Nm20Commands nmCommands = new Nm20Commands();
	protected String bmcIp = "";
	protected String userName = "";
	protected String password = "";
	protected String bmcKey = "";
	protected String ipmiCipherSuite = "AUTO";
	protected int timeout = 5000;
	protected String inbandAddress = "";
	protected String inbandUser = "";
	protected String inbandPassword = "";
	protected String inbandOsType = "";
	protected int inbandSshPort = 22;
	protected InbandCommandInstance inbandCommand;
	protected HuaweiServerSSHCommand hwSSH;

	/**
	 * This stub always returns true and checks only that the SSH port is an integer; every other
	 * value is kept as given, after trimming.
	 */
	public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
		bmcIp = property(nodeProperties, EntityProperty.BMC_ADDRESS, bmcIp);
		userName = property(nodeProperties, EntityProperty.BMC_USERNAME, userName);
		password = property(nodeProperties, EntityProperty.BMC_PASSWORD, password);
		bmcKey = property(nodeProperties, EntityProperty.BMC_KEY, bmcKey);
		ipmiCipherSuite = property(nodeProperties, EntityProperty.IPMI_CIPHER_SUITE, ipmiCipherSuite);
		inbandAddress = property(nodeProperties, EntityProperty.INBAND_ADDRESS, inbandAddress);
		inbandUser = property(nodeProperties, EntityProperty.INBAND_USERNAME, inbandUser);
		inbandPassword = property(nodeProperties, EntityProperty.INBAND_PASSWORD, inbandPassword);
		inbandOsType = property(nodeProperties, EntityProperty.INBAND_OS_TYPE, inbandOsType);
		try {
			inbandSshPort = Integer.parseInt(property(nodeProperties, EntityProperty.INBAND_SSH_PORT, "" + inbandSshPort));
		} catch (NumberFormatException e) {
			throw new PluginIllegalArgumentException("Invalid in-band SSH port");
		}
		return true;
	}

	private static String property(Properties properties, EntityProperty key, String current) {
		return properties.getProperty(key.toString(), current).trim();
	}

	/**
	 * The stub closes the IPMI instance and reports Boolean.TRUE at once, without waiting on any
	 * reply from the node.
	 */
	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nmCommands.getIpmiInstance().close();
		nmCommands.setConnectionState(false);
		nceh.handleEvent(Boolean.TRUE, null);
	}

	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unsupported(nceh, domainId);
	}

	/**
	 * In this stub every domain call above ends here, so each one reports unsupported through the
	 * handler, whatever domain it is given.
	 */
	private static void unsupported(NodeCommEventHandler nceh, StatisticsDomainId domainId) {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Domain " + domainId + " is not supported"));
	}
}
