package priroto;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * One CUPS sample: NM Get CUPS Data (dynamic load factors) into the plug-in's window; a failure is
 * kept in cupsExcp until a later sample succeeds.
 */
public class Nm30GetDynamicCupsMeasurememtHandler extends Nm15HandlerBase {
	private final PluginNm30Impl plugin;

	public Nm30GetDynamicCupsMeasurememtHandler(PluginNm30Impl plugin, Nm30Commands commands) {
		super(null, commands);
		this.plugin = plugin;
	}

	@Override
	public int start() {
		sendNmRequest(0x65, (byte) 0x03);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		byte[] data = replyData(result, error);
		if (data != null) {
			DynamicCUPSData cups = new DynamicCUPSData();
			cups.CPUUsed = loadFactor(data, 3);
			cups.MemoryUsed = loadFactor(data, 5);
			cups.DiskUsed = loadFactor(data, 7);
			plugin.updateCUPsData(cups);
			plugin.cupsExcp = null;
		}
		return 0;
	}

	/** FFFF means the BMC has no value. */
	private static int loadFactor(byte[] data, int offset) {
		int value = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
		return value == 0xFFFF ? -1 : value;
	}

	@Override
	protected void fail(Throwable error) {
		plugin.cupsExcp = error;
	}
}
