// Plain stand-in for the older plug-in's reader of a Huawei server's runtime configuration: it only logs.
package nm20plugin;

import com.intel.dcm.core.PluginLogger;

public class HuaweiServerSSHListener extends Thread {
	private final PluginNm20Impl plugin;

	public HuaweiServerSSHListener(PluginNm20Impl plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		PluginLogger.info("Would read the runtime configuration of Huawei node " + plugin.hwSSH.address + " over SSH");
	}
}
