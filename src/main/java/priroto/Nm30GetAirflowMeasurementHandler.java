/*
 * Reads the platform's outlet airflow with one NM Get Statistics request and passes the converted
 * reply to the handler as AirflowMeasurementData.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Get Statistics, mode 04 (outlet airflow) of the platform. */
public class Nm30GetAirflowMeasurementHandler extends Nm15HandlerBase {
	public Nm30GetAirflowMeasurementHandler(NodeCommEventHandler handler, Nm30Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		// The two zero bytes select domain 0 and policy ID 0, so the whole platform rather than
		// one policy.
		sendNmRequest(0xC8, (byte) 0x04, (byte) 0, (byte) 0);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			externalEventHandler.handleEvent(statistics(new AirflowMeasurementData(), data), null);
		}
		return 0;
	}
}
