package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/** NM Platform Characterization Launch Request: launches the power and thermal utility (PTU). */
public class Nm30PTUHandler extends Nm15HandlerBase {
	public Nm30PTUHandler(NodeCommEventHandler handler, Nm30Commands commands) {
		super(handler, commands);
	}

	@Override
	public int start() {
		sendNmRequest(0x60, (byte) 0x01);
		return 0;
	}
}
