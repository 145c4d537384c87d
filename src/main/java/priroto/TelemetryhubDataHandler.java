package priroto;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * At RESET_TELEMETRYHUB resets the NM statistics and moves the plug-in to READ_TELEMETRYHUB; then
 * reads inlet temperature, outlet temperature and outlet airflow, as the profile names them, into
 * the plug-in's fields (each failure into the matching ...Excp field) and reports the plug-in.
 */
public class TelemetryhubDataHandler extends Nm15HandlerBase {
	public enum TelemetryStage {
		RESET_TELEMETRYHUB, READ_TELEMETRYHUB
	}

	// NM Get Statistics modes: inlet temperature, outlet temperature, outlet airflow
	private static final byte[] MODES = { 0x02, 0x05, 0x04 };

	private final PluginNm30Impl plugin;
	private final TelemetryProfile profile;
	private final TelemetryStage stage;
	private int item = -1; // -1 while the reset runs, then the index into MODES
	private Throwable itemError;

	public TelemetryhubDataHandler(PluginNm30Impl plugin, NodeCommEventHandler handler, TelemetryProfile profile,
			Nm30Commands commands, TelemetryStage stage) {
		super(handler, commands);
		this.plugin = plugin;
		this.profile = profile == null ? new TelemetryProfile() : profile;
		this.stage = stage;
	}

	@Override
	public int start() {
		if (stage == TelemetryStage.RESET_TELEMETRYHUB) {
			sendNmRequest(0xC7, (byte) 0, (byte) 0, (byte) 0);
		} else {
			readNext();
		}
		return 0;
	}

	private void readNext() {
		do {
			item++;
		} while (item < MODES.length && !(item == 0 ? profile.inletTemperature
				: item == 1 ? profile.outletTemperature : profile.outletAirflow));
		if (item < MODES.length) {
			sendNmRequest(0xC8, MODES[item], (byte) 0, (byte) 0);
		} else {
			externalEventHandler.handleEvent(plugin, null);
		}
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		itemError = null;
		byte[] data = replyData(result, error);
		if (item < 0) {
			if (data != null) {
				plugin.setTelemetryStage(TelemetryStage.READ_TELEMETRYHUB);
				readNext();
			}
			return 0;
		}
		Exception excp = (Exception) itemError;
		switch (item) {
		case 0:
			plugin.inletTemperature = data == null ? null : statistics(new ThermalMeasurementData(), data);
			plugin.inletTemperatureExcp = excp;
			break;
		case 1:
			plugin.outletTemperature = data == null ? null : statistics(new ThermalMeasurementData(), data);
			plugin.outletTemperatureExcp = excp;
			break;
		default:
			plugin.outletAirflow = data == null ? null : statistics(new AirflowMeasurementData(), data);
			plugin.outletAirflowExcp = excp;
		}
		readNext();
		return 0;
	}

	/** A failed reset is the caller's error; a failed read belongs to its item. */
	@Override
	protected void fail(Throwable error) {
		if (item < 0) {
			super.fail(error);
		} else {
			itemError = error;
		}
	}
}
