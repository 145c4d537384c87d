package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.function.Function;

/**
 * Runs the external BIOS/firmware provisioning tool as
 * {@code <command> <address> <user> <password> <verb> [args]}.
 */
public class SDPTool {

	public static class FwProvisioningConfig {
		private final String command;

		/** @param command the tool's program: a path, or a name found on the PATH */
		public FwProvisioningConfig(String command) {
			this.command = command;
		}

		/** Delivers a NodeSysInfo from the tool's "Key: Value" lines; missing keys stay null. */
		public void executeGetSystInfo(String ip, String user, String password, NodeCommEventHandler nceh) {
			run(nceh, FwProvisioningConfig::parseSysInfo, ip, user, password, "sysinfo");
		}

		public void executeSetBiosOption(String ip, String user, String password, String option, String value,
				NodeCommEventHandler nceh) {
			run(nceh, out -> Boolean.TRUE, ip, user, password, "setoption", option, value);
		}

		public void executeGetIni(String ip, String user, String password, String iniFilePath,
				NodeCommEventHandler nceh) {
			run(nceh, out -> Boolean.TRUE, ip, user, password, "getini", iniFilePath);
		}

		public void executeDeployBiosConfig(String ip, String user, String password, String iniFilePath,
				NodeCommEventHandler nceh) {
			run(nceh, out -> Boolean.TRUE, ip, user, password, "deployini", iniFilePath);
		}

		public void executeUpdate(String ip, String user, String password, String imageFolder,
				NodeCommEventHandler nceh) {
			run(nceh, out -> Boolean.TRUE, ip, user, password, "update", imageFolder);
		}

		public void executeSupUpdate(String ip, String user, String password, String imageFolder,
				NodeCommEventHandler nceh) {
			run(nceh, out -> Boolean.TRUE, ip, user, password, "supupdate", imageFolder);
		}

		/**
		 * Runs the tool on a new thread and calls nceh exactly once: with onSuccess(output) on exit 0,
		 * otherwise with a PluginOperationFailedException carrying the trimmed stdout+stderr, or the
		 * reason the tool could not be run.
		 */
		private void run(NodeCommEventHandler nceh, Function<String, Object> onSuccess, String... args) {
			String[] cmd = new String[args.length + 1];
			cmd[0] = command;
			System.arraycopy(args, 0, cmd, 1, args.length);
			new Thread(() -> {
				Object result = null;
				Throwable error = null;
				try {
					Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
					p.getOutputStream().close(); // the tool gets no input, so a prompt fails instead of hanging
					String out = new String(p.getInputStream().readAllBytes());
					if (p.waitFor() == 0)
						result = onSuccess.apply(out);
					else
						error = new PluginOperationFailedException(out.trim());
				} catch (Exception e) { // also a null argument, so that nceh is still called
					error = new PluginOperationFailedException(e.getMessage() != null ? e.getMessage() : e.toString());
				}
				nceh.handleEvent(result, error);
			}).start();
		}

		private static NodeSysInfo parseSysInfo(String out) {
			NodeSysInfo info = new NodeSysInfo();
			for (String line : out.split("\\R")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String value = line.substring(colon + 1).trim();
				switch (line.substring(0, colon).trim()) {
					case "Manufacturer" -> info.manufacturer = value;
					case "Model" -> info.model = value;
					case "SerialNumber" -> info.serialNumber = value;
					case "BiosVersion" -> info.biosVersion = value;
					case "BmcVersion" -> info.bmcVersion = value;
					default -> { }
				}
			}
			return info;
		}
	}
}
