/*
 * Implements a node-management plugin on top of the NM 2.0 plugin, handing each request to an
 * asynchronous handler that later reports a result or an error through a NodeCommEventHandler
 * callback. Most power methods map a StatisticsDomainId to a domain byte (0, 1, 2 or 4) and pass
 * any other domain to the superclass. getNodeCapabilities connects the Redfish context and fills
 * supportedCapabilities and oemNodeSysInfo, which the inventory request reads later. A static
 * single-thread executor runs a 30 s CUPS task, and updateCUPsData keeps a sliding window of
 * samples whose averages getNodePowerMeasurementEx returns. BIOS and firmware jobs go through a
 * static provisioning config that is read once when the class loads.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NM30Mgmt;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm30Commands;
import ni.redfishlib.GetNodeSysInfoRedfishCallbackHandler;
import ni.redfishlib.RedfishContext;
import ni.util.MergeCapabilityEventHandler;
import ni.util.SeqMergeHealthDataHandler;
import ni.util.SeqMergeInventoryDataHandler;

import nm20plugin.HuaweiServerSSHCommand;
import nm20plugin.HuaweiServerSSHListener;
import nm20plugin.Nm20GetHealthDataHandler;
import nm20plugin.Nm20GetPowerMeasurementHandler;
import nm20plugin.Nm20GetPowerSamplingPeriodHandler;
import nm20plugin.PluginNm20Impl;

import priroto.SDPTool.FwProvisioningConfig;

public class PluginNm30Impl extends PluginNm20Impl implements NM30Mgmt {
	
	public static final int INSPUR_MANUFACTURE_ID = 37945;
	public static final int SUGON_MANUFACTURE_ID = 27500;
	public static final String InspurOEM = "inspur";
	public static final String SugonOEM = "sugon";
	public static final String InspurOEMSubModelString = "m5";
	public static final String SugonOEMSubModelString = "c30";
	
	/**
	 * Filled asynchronously by the system-info callback started in getNodeCapabilities, and only
	 * when that request returns a non-null result with no error; otherwise it stays null.
	 */
	protected NodeSysInfo oemNodeSysInfo = null;

	/**
	 * Domain byte sent for StatisticsDomainId.HPIO; the bytes for the other three domains come
	 * from the superclass.
	 */
	public static byte domainId_4 = 4; // hpio
	/**
	 * Updated from the HARD_CAPPING node property in setNodeProperties; any value other than true,
	 * ignoring case, turns it off.
	 */
	public boolean hard_capping = false;
	
	/**
	 * Shared by all instances and set once in the static initializer; null when the config could
	 * not be read, which the BIOS and firmware methods check through noFwConfig.
	 */
	public static FwProvisioningConfig fwConfig = null;
	
	/**
	 * getHealthData adds the extra health handler only when this list is non-empty; disconnect
	 * clears it.
	 */
	List<OptaneDIMM> optaneDIMMs = new ArrayList<OptaneDIMM>();

	/**
	 * Set by the capability callback only when the manufacturer and model match an OEM pair.
	 * getInventoryInformationMeasurement reads it to choose the OEM inventory path, and disconnect
	 * resets it.
	 */
	protected NodeCapabilities supportedCapabilities = null;

    /**
     * One worker thread shared by every plugin instance, so the CUPS tasks of all instances run
     * one after another on it.
     */
    private static ScheduledThreadPoolExecutor cupsService = null;
	/**
	 * Window holding the latest capacity samples. scheduleCUPSTask creates it, and updateCUPsData
	 * needs that to have happened first because it locks on this queue.
	 */
	Queue<DynamicCUPSData> cupsDataQueue = null;
	int capacity = 6; // default CUPS monitoring frequency is 30s and default sampling period is 180s, divide them equals 6
	
	/**
	 * Running sums and counts of valid (not -1) values over the window, one field each for CPU,
	 * memory and disk, kept in step with the queue by updateData.
	 */
	DynamicCUPSData sumOfValidCUPS, numberOfValidCUPS;
	/**
	 * Published averages, where -1 means no valid sample. The object is also the lock that guards
	 * them for readers in getNodePowerMeasurementEx.
	 */
	DynamicCUPSData CUPSData;
	int CUPS_MONITORING_FREQUENCY = 30; // CUPS monitoring frequency 30s
	/**
	 * Subtracted from the first delay in scheduleCUPSTask so that the command's round trip lands
	 * near the interval boundary.
	 */
	static int ESTIMATE_NETWORK_DELAY = 2; //2s
	
	public TimerTask cupsTask = null;
	/**
	 * When non-null, a CUPS read in getNodePowerMeasurementEx reports an error built from its
	 * message instead of the averages.
	 */
	public Throwable cupsExcp = null;
	/**
	 * Handle of the periodic CUPS task; closeTimerTask cancels it and sets it to null.
	 */
	private ScheduledFuture futureTask = null;

	public AtomicBoolean monitoringPtas = new AtomicBoolean(false);

	/**
	 * Created with the plugin. The Redfish connect callback sets it to null when the connection
	 * does not report true; after that every Redfish branch in this class is skipped, and nothing
	 * here creates it again.
	 */
	protected RedfishContext redfishInstance = new RedfishContext();

	public ThermalMeasurementData inletTemperature;
	public ThermalMeasurementData outletTemperature;
	public AirflowMeasurementData outletAirflow;
	
	public Exception inletTemperatureExcp;
	public Exception outletTemperatureExcp;
	public Exception outletAirflowExcp;
	
	/**
	 * Set through setTelemetryProfile and passed to each telemetry handler as it stands when
	 * getTelemetryData is called.
	 */
	private TelemetryProfile telemetryProfile;
	
	
	static {
		// Remove-on-cancel drops a cancelled periodic task from the shared queue at once, so
		// rescheduling does not leave old tasks queued.
		cupsService = new ScheduledThreadPoolExecutor(1);
		cupsService.setRemoveOnCancelPolicy(true);
		
		// A config read failure leaves fwConfig null; getNodeSysInfoBottomHalf then reports no
		// data and no error, and the BIOS and firmware jobs report an error.
		try {
			fwConfig = Nm30Config.readFirmwareProvisioningConfig();
		} catch (Exception e) {
			PluginLogger.warn("nm30.properties could not be read: " + e.getMessage());
		}
	}


	private String model = "";	// device model


	public void setModel(String model)
	{
		this.model = model;
	}
	public String getModel()
	{
		return(model);
	}
	
	/**
	 * Passed to each TelemetryhubDataHandler; stays at the reset stage until setTelemetryStage
	 * changes it.
	 */
	TelemetryhubDataHandler.TelemetryStage telemetryStage = TelemetryhubDataHandler.TelemetryStage.RESET_TELEMETRYHUB;
	
	public void setTelemetryStage(TelemetryhubDataHandler.TelemetryStage stage)
	{
		telemetryStage = stage;
	}
	
	public void setTelemetryProfile(TelemetryProfile telemetryProfile)
	{
		this.telemetryProfile = telemetryProfile;
	}
	

	/**
	 * Uses the NM 3.0 command set, which later methods cast back to Nm30Commands. The published
	 * CUPS averages start at -1, so a read before any sample arrives reports no data.
	 */
	public PluginNm30Impl() {
		nmCommands = new Nm30Commands();
		
		// CUPS data
		CUPSData = new DynamicCUPSData();
		CUPSData.CPUUsed = -1;
		CUPSData.MemoryUsed = -1;
		CUPSData.DiskUsed = -1;
	}

	public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException,
 PluginInitializationException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		PluginLogger.info("priroTo connect to: " + super.bmcIp);

		// The IPMI session is initialised only when it is not already connected, while the
		// authentication parameters below are set on every call.
		if (nmCommands.getConnectionState() == false) {
			try {
				nmCommands.getIpmiInstance().init(super.bmcIp, RMCP_PORT);
				nmCommands.getIpmiInstance().setTimeout(timeout);
			} catch (PluginInitializationException ex) {
				throw ex;
			}
		}
		try {
			// AUTO uses the overload that takes no suite number. Any other value must be one of
			// the five listed suites, and that check comes before parseInt, so only those strings
			// reach it.
			if (ipmiCipherSuite.equalsIgnoreCase("AUTO"))
				nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey);
			else {
				if (!ipmiCipherSuite.equalsIgnoreCase("0") && !ipmiCipherSuite.equalsIgnoreCase("1")
						&& !ipmiCipherSuite.equalsIgnoreCase("2") && !ipmiCipherSuite.equalsIgnoreCase("3")
						&& !ipmiCipherSuite.equalsIgnoreCase("17")) {
					throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
				}
				nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey,
						Integer.parseInt(ipmiCipherSuite));
			}
		} catch (PluginIllegalArgumentException ex) {
			throw ex;
		}

		// The inband connection is made only when all four inband settings are non-empty; an OS
		// type that matches none of the four names stays UNKNOW.
		if (inbandAddress.length() > 0 && inbandUser.length() > 0 && inbandPassword.length() > 0
				&& inbandOsType.length() > 0) {
			InbandOSType osType = InbandOSType.UNKNOW;
			if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value()))
				osType = InbandOSType.WINDOWS;
			else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value()))
				osType = InbandOSType.LINUX;
			else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value()))
				osType = InbandOSType.XEN;
			else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value()))
				osType = InbandOSType.ESX;
			inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword);
			inbandCommand.setPort(inbandSshPort);
			inbandCommand.connect(nceh, false);
		}

		// The handler runs the connection in the background and reports the outcome to nceh.
		Nm30ConnectHandler nm30ConnectHandler = new Nm30ConnectHandler(nceh, nmCommands);
		nm30ConnectHandler.start();
	}

	@Override
	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		
		PluginLogger.info("priroTo disconnect from: " + super.bmcIp);

		// Order of steps: close Redfish, stop the CUPS task, drop the cached DIMM and capability
		// state, then let the superclass end the IPMI side. A later inventory request therefore
		// needs getNodeCapabilities to run again to restore supportedCapabilities.
		if (redfishInstance != null) {
			redfishInstance.disconnect();
		}

		closeTimerTask();
		
		optaneDIMMs.clear();
		supportedCapabilities = null;
		
		super.disconnect(nceh);
	}
	
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		Nm30GetNodeOutletThermalMeasurementHandler nm30GetNodeOutletThermalMeasurementHandler = new Nm30GetNodeOutletThermalMeasurementHandler(
				nceh, (Nm30Commands) nmCommands);
		nm30GetNodeOutletThermalMeasurementHandler.start();
	}
	
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		Nm30GetAirflowMeasurementHandler nm30GetAirflowMeasurementHandler = new Nm30GetAirflowMeasurementHandler(
				nceh, (Nm30Commands) nmCommands);
		nm30GetAirflowMeasurementHandler.start();
	}
	
	public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		
		// merge capability from IPMI and REST
		MergeCapabilityEventHandler mergeCapabilityEventHandler = new MergeCapabilityEventHandler(nceh, 2);
		
		// The merger is built for two reports. One is this Redfish result, which connectRedfish
		// sends whether or not a Redfish context exists; the other is the IPMI capability result
		// that tempHandler below forwards.
		this.connectRedfish(mergeCapabilityEventHandler);
					
		// Wraps the merger. Errors pass straight through; otherwise it may add the inventory
		// capability, and its finally block forwards the capabilities with no error even when the
		// model lookup throws.
		class tempHandler implements NodeCommEventHandler{
			NodeCommEventHandler callback;
			public tempHandler(NodeCommEventHandler callback){
				this.callback = callback;
			}
			public int handleEvent(Object unknown, Throwable e){
				
				if(e != null){
					callback.handleEvent(unknown, e);
					return 0;
				}
				
				try{
					String deviceModel = nmCommands.getModel().toLowerCase(); // get platform string


					// The manufacturer ID must equal an OEM constant, the lowercased model must
					// contain that OEM's name, and the model must also contain its sub-model text.
					// Only then is inventory support added and the capability set remembered in
					// supportedCapabilities.
					if(nmCommands.getIpmiInstance().getManufacturerId() == INSPUR_MANUFACTURE_ID && deviceModel.indexOf(InspurOEM) != -1) {
						if(deviceModel.indexOf(InspurOEMSubModelString) != -1){  
						
							((NodeCapabilities) unknown).addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);

							supportedCapabilities = (NodeCapabilities) unknown;
						
						}
					}
					
					if(nmCommands.getIpmiInstance().getManufacturerId() == SUGON_MANUFACTURE_ID && deviceModel.indexOf(SugonOEM) != -1) {
						if(deviceModel.indexOf(SugonOEMSubModelString) != -1){  
						
							((NodeCapabilities) unknown).addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);

							supportedCapabilities = (NodeCapabilities) unknown;
						}
					}
					
				} catch (Exception e1) {
					return 0;
				} finally {
					callback.handleEvent(unknown, null);
				}
				return 0;
			}
		}
		
		tempHandler handler = new tempHandler(mergeCapabilityEventHandler);
		
		Nm30GetNodeCapabilitiesHandler nm30GetNodeCapabilitiesHandler = new Nm30GetNodeCapabilitiesHandler(this,
				handler, (Nm30Commands) nmCommands);
		nm30GetNodeCapabilitiesHandler.start();
		
		// init OEM node sys info from IPMI
		try{
			// Stores only a successful result in oemNodeSysInfo and swallows errors, so a failed
			// system-info read does not disturb the capability reply that is already under way.
			class sysInfoHandler implements NodeCommEventHandler {
				NodeCommEventHandler callback;
				public sysInfoHandler(NodeCommEventHandler callback){
					this.callback = callback;
				}
				public int handleEvent(Object unknown, Throwable e) {
					try {
						if (unknown != null && e == null) {
							oemNodeSysInfo = (NodeSysInfo) unknown;
						}
					} catch (Exception e1) {		
					
					}
					return 0;
				}
			}
			sysInfoHandler handler2 = new sysInfoHandler(nceh);
			this.getNodeSysInfo(handler2); // get potential accurate node sys info
		}catch(Exception e){
		
		}
		
		// init runtime config for Huawei OEM servers
		if (nmCommands.getIpmiInstance().getManufacturerId() == 2011) {
			// Only for manufacturer ID 2011: an SSH command object gets the BMC address and
			// credentials, and a listener bound to this plugin is started.
			hwSSH = new HuaweiServerSSHCommand();
			hwSSH.address = super.bmcIp;
			hwSSH.user= super.userName;
			hwSSH.password = super.password;
			HuaweiServerSSHListener hwListener =new HuaweiServerSSHListener(this);
			
			hwListener.start();
		}
	}

	public void connectRedfish(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		if(redfishInstance != null){

			class redfishConnectHandler implements NodeCommEventHandler{
				NodeCommEventHandler callback;
				public redfishConnectHandler(NodeCommEventHandler callback){
					this.callback = callback;
				}
				public int handleEvent(Object unknown, Throwable e) {
					
					// A new capability set, which may be empty, is always sent with no error in
					// the finally block, even when e is set; only a Boolean true result adds
					// inventory support.
					NodeCapabilities nodeCaps = new NodeCapabilities();
					
					try{
						if (unknown != null && unknown instanceof Boolean && (Boolean) unknown){
							nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
						}
						else{
							// Any other result, including an error with a null result, drops the
							// Redfish context.
							redfishInstance = null;
						}
					}catch(Exception e1){
						return 0;
					}
					finally{
						callback.handleEvent(nodeCaps, null);
					}
					
					return 0;
				}
			}

			redfishConnectHandler handler = new redfishConnectHandler(nceh);
			redfishInstance.connect(handler, 1);
		}else{
			// Without a Redfish context the callback still receives one empty report, so a caller
			// that counts reports still gets this one.
			nceh.handleEvent(null, null);
		}
		
		return;
	}
	
	public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		// IPMI results go first to the Redfish callback handler, which is given the current
		// context and the caller's handler.
		Nm30GetSysInfoHandler nm30GetSysInfoHandler = new Nm30GetSysInfoHandler(this,
				new GetNodeSysInfoRedfishCallbackHandler(redfishInstance, nceh), nmCommands);
		nm30GetSysInfoHandler.start();
	}
	
	// get node system info through the firmware provisioning config
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		
		if(nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		
		if(fwConfig != null){
			try{
				// An exception thrown here is reported to nceh as the error rather than
				// propagated.
				fwConfig.executeGetSystInfo(bmcIp, userName, password, nceh);
			}catch(Exception e){
				nceh.handleEvent(null, e);
			}
		}else
			nceh.handleEvent(null, null);
	}

	// Reports an error to nceh when there is no firmware provisioning config; true then.
	private static boolean noFwConfig(NodeCommEventHandler nceh) {
		if (fwConfig != null) {
			return false;
		}
		nceh.handleEvent(null, new PluginOperationFailedException("No firmware provisioning config: nm30.properties could not be read"));
		return true;
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		byte val;
		// Only the four listed domains use the NM command with their domain byte;
		// DYNAMIC_CUPS_DATA is answered locally, and any other domain goes to the superclass.
		switch (domainId) {
			case ENTIRE_PLATFORM:
				val = domainId_0;
				break;
			case CPU:
				val = domainId_1;
				break;
			case MEMORY:
				val = domainId_2;
				break;
			case HPIO:
				val = domainId_4;
				break;
			case DYNAMIC_CUPS_DATA:
				// The CUPS period range, 0 to 3600 seconds, is fixed and returned without any BMC
				// command.
				SamplingPeriod samplingPeriods[] = new SamplingPeriod[1];
				samplingPeriods[0] = new SamplingPeriod();
				samplingPeriods[0].minVal = 0;
				samplingPeriods[0].maxVal = 3600;
				nceh.handleEvent(samplingPeriods, null);
				return;
			default:
				super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
				return;
		}

		Nm20GetPowerSamplingPeriodHandler nm20GetPowerSamplingPeriodHandler = new Nm20GetPowerSamplingPeriodHandler(val, nceh,
				nmCommands);

		nm20GetPowerSamplingPeriodHandler.start();
		
	}
	
	/**
	 * capacity is the number of 30 s samples in one sampling period; for example, 180 / 30 = 6.
	 * A period under 30 s keeps the latest sample, so its average is not always -1.
	 * The queue, sums and counts are reset, so earlier samples never count toward the new period.
	 */
	public void scheduleCUPSTask(int samplingPeriod) {
		capacity = Math.max(1, samplingPeriod / CUPS_MONITORING_FREQUENCY);
		cupsDataQueue = new LinkedList<DynamicCUPSData>();
		sumOfValidCUPS = new DynamicCUPSData();
		numberOfValidCUPS = new DynamicCUPSData();
		
		// Cancels any earlier task, so each plugin runs at most one periodic CUPS task.
		closeTimerTask();
		cupsTask = new PtasTask(this);

		// align the first run with the next monitoring interval boundary
		long currentTime = System.currentTimeMillis();
		// Drops the milliseconds; for example, 1000047123 ms becomes 1000047000 ms.
		currentTime = currentTime - currentTime % 1000;
		// Seconds left to the next multiple of 30 since the epoch, a value from 1 to 30. At 47 s
		// past a minute, 47 % 30 = 17, which gives a delay of 13.
		long delay = CUPS_MONITORING_FREQUENCY - (currentTime / 1000) % CUPS_MONITORING_FREQUENCY;

		// the offset time is compensation for the network delay.
		// The real IPMI command execution time is the current time plus the offset time
		// if no compensation is applied, the monitoring interval is bigger than sampling rate
		if (delay > 0)
			delay = delay - ESTIMATE_NETWORK_DELAY;
		else
			delay = CUPS_MONITORING_FREQUENCY - ESTIMATE_NETWORK_DELAY;
		
		// A fixed rate spaces the starts 30 s apart from the first run, and every run uses the
		// single static worker thread.
		futureTask = getExecutorServiceInstance().
				scheduleAtFixedRate(cupsTask, delay, CUPS_MONITORING_FREQUENCY, TimeUnit.SECONDS);
	}
	/**
	 * Periodic body: each run creates and starts a new CUPS measurement handler for the plugin it
	 * was built with.
	 */
	public class PtasTask extends TimerTask {
		private PluginNm30Impl pluginImpl;
		public PtasTask(PluginNm30Impl pluginImpl) {
			this.pluginImpl = pluginImpl;
		}	
	    @Override
	    public void run() {
	    	Nm30GetDynamicCupsMeasurememtHandler nmCupsMeasurementHandler = new Nm30GetDynamicCupsMeasurememtHandler(
				pluginImpl, (Nm30Commands) nmCommands);
	    	
	    	nmCupsMeasurementHandler.start();
	    }
	}
	
	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		byte val;
		// Uses the same domain mapping as the read side. A CUPS period goes to the CUPS
		// configuration handler together with this plugin, and unlisted domains go to the
		// superclass.
		switch (domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		case DYNAMIC_CUPS_DATA:
			Nm30SetCUPSConfigurationHandler nm30SetCUPSConfigurationHandler = new Nm30SetCUPSConfigurationHandler(
					nceh, (Nm30Commands) nmCommands, this, samplingPeriod);
			nm30SetCUPSConfigurationHandler.start();
			return;
		default:
			super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
			return;

		}
		
		Nm30SetPowerSamplingPeriodHandler nm30SetPowerSamplingPeriodHandler = new Nm30SetPowerSamplingPeriodHandler(
				samplingPeriod, val, nceh, (Nm30Commands) nmCommands);
		nm30SetPowerSamplingPeriodHandler.start();
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		byte val;
		switch (domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		case DYNAMIC_CUPS_DATA:
			// A stored monitoring error takes precedence over the averages.
			if (cupsExcp != null) {
				nceh.handleEvent(null, new PluginOperationFailedException("NM 3.0 get cups data error. " + cupsExcp.getMessage()));
				return;
			}
			
			DynamicCUPSData result = new DynamicCUPSData();
			// Copying the three values under the CUPSData lock keeps them from one updateCUPsData
			// pass; -1 in a field means the window holds no valid sample for it.
			synchronized(CUPSData) {
				result.CPUUsed = CUPSData.CPUUsed;
				result.MemoryUsed = CUPSData.MemoryUsed;
				result.DiskUsed = CUPSData.DiskUsed;
			}
			
			nceh.handleEvent(result, null);
			return;
		default:
			super.getNodePowerMeasurementEx(nceh, domainId);
			return;
		}

		Nm20GetPowerMeasurementHandler nm20GetPowerMeasurementHandler = new Nm20GetPowerMeasurementHandler(val, nceh,
				nmCommands);

		nm20GetPowerMeasurementHandler.start();
	}
	
	@Override
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		byte val;
		switch (domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.setNodePowerControlPolicyEx(nceh, cp, domainId);
			return;
		}

		// Unlike the other domain methods, this handler receives the plugin itself rather than the
		// command object.
		Nm30SetNodePowerControlPolicyHandler nm30SetNodeControlPolicyHandler = new Nm30SetNodePowerControlPolicyHandler(cp, val,
				nceh, this);
		nm30SetNodeControlPolicyHandler.start();
	}
	
	@Override
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		byte val;
		switch (domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.removeNodePowerControlPolicyEx(nceh, domainId);
			return;
		}

		Nm30RemoveNodePowerControlPolicyHandler nm30RemoveNodeControlPolicyHandler = new Nm30RemoveNodePowerControlPolicyHandler(nceh,
				(Nm30Commands) nmCommands, val);
		nm30RemoveNodeControlPolicyHandler.start();
	}
	
	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// Always queries the entire-platform domain byte.
		Nm30GetPowerMeasurementInCorrectionTimeHandler nm30GetPowerMeasurementInCorrectionTimeHandler = new Nm30GetPowerMeasurementInCorrectionTimeHandler(
				nceh, (Nm30Commands) nmCommands, domainId_0);
		nm30GetPowerMeasurementInCorrectionTimeHandler.start();
	}
	
	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		Nm30ClearAllNodeManagerPoliciesHandler nm30ClearAllNodeManagerPoliciesHandler = new Nm30ClearAllNodeManagerPoliciesHandler(
				nceh, nmCommands);
		nm30ClearAllNodeManagerPoliciesHandler.start();
	}
	
	 @Override
	 public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
		 
		 // A missing key leaves hard_capping unchanged; nodeProperties must not be null.
		 if( nodeProperties.containsKey(EntityProperty.HARD_CAPPING.toString())){
			 boolean toHardCapping = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.HARD_CAPPING.toString()));
			 if(hard_capping != toHardCapping){
				 hard_capping = toHardCapping;
			 }
		 }
		
		 // The same properties go to the Redfish context if it still exists, and the caller
		 // receives the superclass result.
		 if (redfishInstance != null) {
			 redfishInstance.setNodeProperties(nodeProperties);
		 }
			 
		 return super.setNodeProperties(nodeProperties);
	}

	@Override
	public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		// Only the entire-platform range uses the NM 3.0 handler.
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			 Nm30GetNodePowerDrawRangeHandler nmGetNodePowerDrawRangeHandler = new Nm30GetNodePowerDrawRangeHandler(nceh,
					 (Nm30Commands) nmCommands);
			 nmGetNodePowerDrawRangeHandler.start();
		} else {
			super.getNodePowerDrawRange(nceh, domainId);
		}
	}
	
	public void launchPTU(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		Nm30PTUHandler nm30PTUHandler = new Nm30PTUHandler(nceh,
					(Nm30Commands) nmCommands);
			nm30PTUHandler.start();
	}
	
	/**
	 * Returns null once closeExecutor has run.
	 */
	public static ScheduledThreadPoolExecutor getExecutorServiceInstance() {
		return cupsService;
	}
	
	/**
	 * Shuts down the shared executor for every instance, interrupting a running task and
	 * discarding queued ones.
	 */
	public static void closeExecutor() {
		if (cupsService != null) {
			cupsService.shutdownNow();
			cupsService = null;
		}
	}
	
	public void closeTimerTask() {
		if(futureTask != null) {
			// Interrupts a run that is in progress. Setting both fields to null makes a second
			// call do nothing.
			futureTask.cancel(true);
			futureTask = null;
			cupsTask = null;
		}
	}
	
	public void updateCUPsData(DynamicCUPSData cupsData) {
		// Adds the new sample, then evicts the oldest once the window exceeds capacity. With
		// capacity 6, the seventh sample makes the size 7, so the first sample is polled and
		// subtracted.
		synchronized(cupsDataQueue) {
			cupsDataQueue.offer(cupsData);
			updateData(cupsData, true);
			
			if (cupsDataQueue.size() > capacity) { 
				cupsData = cupsDataQueue.poll();
				updateData(cupsData, false);
			}
		}

		// Each field is averaged over its valid samples only. CPU values 40, -1 and 60 give sum
		// 100 and count 2, so 50; a count of zero publishes -1.
		synchronized(CUPSData) {
			CUPSData.CPUUsed =  (numberOfValidCUPS.CPUUsed == 0) ? -1 : 
				sumOfValidCUPS.CPUUsed / numberOfValidCUPS.CPUUsed;
			CUPSData.MemoryUsed = (numberOfValidCUPS.MemoryUsed == 0) ? -1 : 
				sumOfValidCUPS.MemoryUsed / numberOfValidCUPS.MemoryUsed;
			CUPSData.DiskUsed = (numberOfValidCUPS.DiskUsed == 0) ? -1 : 
				sumOfValidCUPS.DiskUsed / numberOfValidCUPS.DiskUsed;
		}
	}

	private void updateData(DynamicCUPSData cupsData, boolean toAdd) {
		// Adding and removing apply the same -1 test, so removing a sample undoes exactly what
		// adding it did, and the sums and counts stay matched to the queue.
		int sign = toAdd ? 1 : - 1;
		
		if (cupsData.CPUUsed != -1) {
			sumOfValidCUPS.CPUUsed += sign * cupsData.CPUUsed;
			numberOfValidCUPS.CPUUsed += sign;
		}
		
		if (cupsData.MemoryUsed != -1) {
			sumOfValidCUPS.MemoryUsed += sign * cupsData.MemoryUsed;
			numberOfValidCUPS.MemoryUsed += sign;
		}
		
		if (cupsData.DiskUsed != -1) {
			sumOfValidCUPS.DiskUsed += sign * cupsData.DiskUsed;
			numberOfValidCUPS.DiskUsed += sign;
		}
	}
	
	public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		
		// The SDR read goes through the IPMI instance, which reports to nceh.
		nmCommands.getIpmiInstance().getSDRData(nceh);
	}


	public void getTelemetryData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		// Each call builds a new handler with the profile and stage that are current at that
		// moment.
		TelemetryhubDataHandler dataHandler = new TelemetryhubDataHandler(this, nceh, telemetryProfile,
								(Nm30Commands) nmCommands, telemetryStage);
		dataHandler.start();
	}
	
	public void setBiosOption(NodeCommEventHandler nceh, String option, String value) {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		// Without a config the error has already been sent to nceh, so the method just returns.
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeSetBiosOption(this.bmcIp, this.userName, this.password, option, value, nceh);
		return;
	}
	
	public void provisionFirmware(NodeCommEventHandler nceh, boolean isSup, 
				String imageFolder) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		if (noFwConfig(nceh)) {
			return;
		}
		// isSup selects executeSupUpdate; otherwise executeUpdate runs with the same image folder.
		if(isSup) {
			fwConfig.executeSupUpdate(this.bmcIp, this.userName, this.password, imageFolder, nceh);
		} else {
			fwConfig.executeUpdate(this.bmcIp, this.userName, this.password, imageFolder, nceh);
		}
	}
	
	public void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeGetIni(this.bmcIp, this.userName, this.password
					, iniFilePath, nceh);
	}
	
	public void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		if (noFwConfig(nceh)) {
			return;
		}
		fwConfig.executeDeployBiosConfig(this.bmcIp, this.userName, this.password,
							iniFilePath, nceh);
	}
	
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// chain the redfish and Optane DIMM handlers behind the IPMI health data handler
		NodeCommEventHandler thenHandler=nceh;

		// Wrappers are built from the caller outward, so results flow the other way: the IPMI
		// health handler first, then the DIMM handler if it was added, then the Redfish merge,
		// then nceh.
		if(redfishInstance !=null) {
			thenHandler = new SeqMergeHealthDataHandler(nceh, redfishInstance);		
		}
		
		// The DIMM handler is added only when the NM version string is exactly 4.0 or 5.0 and at
		// least one DIMM is listed; for 3.0 it is skipped.
		if((nmCommands.getNmVersion().equals("4.0") || nmCommands.getNmVersion().equals("5.0"))  && 
			optaneDIMMs.size() > 0) {
			thenHandler = new Nm30GetHealthDataHandler(thenHandler, 
								(Nm30Commands) nmCommands, this);
		}
		
		Nm20GetHealthDataHandler healthDataHandler = new Nm20GetHealthDataHandler(thenHandler, nmCommands);
		healthDataHandler.start();		
	}

	public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		// Three paths. Redfish with the OEM capability and an IPMI connection merges the OEM
		// inventory with Redfish. Redfish alone, including when IPMI is down, uses Redfish only.
		// The OEM capability without Redfish uses the OEM handler directly.
		if(redfishInstance != null && supportedCapabilities != null &&
		supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY)&&
		nmCommands.getConnectionState())
		{
			SeqMergeInventoryDataHandler merge = new SeqMergeInventoryDataHandler(nceh, redfishInstance);
			
			if(nmCommands.getIpmiInstance().getManufacturerId() == INSPUR_MANUFACTURE_ID){
				
				Nm30OemInspurInventoryHandler inspurInvHandler = new Nm30OemInspurInventoryHandler(merge,
					(Nm30Commands) nmCommands, this);
				inspurInvHandler.start();
				
			}else if(nmCommands.getIpmiInstance().getManufacturerId() == SUGON_MANUFACTURE_ID){
				
				Nm30OemSugonInventoryHandler sugonInvHandler = new Nm30OemSugonInventoryHandler(merge,
					(Nm30Commands) nmCommands, this);
				sugonInvHandler.start();
			}else {
				// An unknown manufacturer is reported to nceh directly, bypassing the merger.
				nceh.handleEvent(null, new PluginUnsupportedOperationException("the inventory capability of OEM platform is not supported"));
			}
			
		}
		else if(redfishInstance != null) {
			redfishInstance.getInventoryInformationMeasurement(nceh);
		}
		else if(supportedCapabilities != null &&
				supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY)){
					
					if(nmCommands.getConnectionState()){
						if(nmCommands.getIpmiInstance().getManufacturerId() == INSPUR_MANUFACTURE_ID){
				
							Nm30OemInspurInventoryHandler inspurInvHandler = new Nm30OemInspurInventoryHandler(nceh,
								(Nm30Commands) nmCommands, this);
							inspurInvHandler.start();
				
						}else if(nmCommands.getIpmiInstance().getManufacturerId() == SUGON_MANUFACTURE_ID){
				
							Nm30OemSugonInventoryHandler sugonInvHandler = new Nm30OemSugonInventoryHandler(nceh,
								(Nm30Commands) nmCommands, this);
							sugonInvHandler.start();
						}else {
							nceh.handleEvent(null, new PluginUnsupportedOperationException("the inventory capability of OEM platform is not supported"));
						}
					}else {
						// Reached when the capability is known but IPMI is not connected.
						nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inventory capability"));
					}
		}
		else { // so long as we don't explicitly support one of these, reject it
			nceh.handleEvent(null, new PluginUnsupportedOperationException("inventory capability not supported"));			
		}
	}

}
