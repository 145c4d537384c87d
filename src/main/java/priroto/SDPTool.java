package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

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
			run(nceh, true, ip, user, password, "sysinfo");
		}

		public void executeSetBiosOption(String ip, String user, String password, String option, String value,
				NodeCommEventHandler nceh) {
			run(nceh, false, ip, user, password, "setoption", option, value);
		}

		public void executeGetIni(String ip, String user, String password, String iniFilePath,
				NodeCommEventHandler nceh) {
			run(nceh, false, ip, user, password, "getini", iniFilePath);
		}

		public void executeDeployBiosConfig(String ip, String user, String password, String iniFilePath,
				NodeCommEventHandler nceh) {
			run(nceh, false, ip, user, password, "deployini", iniFilePath);
		}

		public void executeUpdate(String ip, String user, String password, String imageFolder,
				NodeCommEventHandler nceh) {
			run(nceh, false, ip, user, password, "update", imageFolder);
		}

		public void executeSupUpdate(String ip, String user, String password, String imageFolder,
				NodeCommEventHandler nceh) {
			run(nceh, false, ip, user, password, "supupdate", imageFolder);
		}

		/**
		 * Runs the tool on a new thread and calls nceh exactly once: on exit 0 with the NodeSysInfo of
		 * its output when sysInfo, else with Boolean.TRUE; otherwise with a
		 * PluginOperationFailedException carrying the trimmed stdout+stderr, or the reason the tool
		 * could not be run.
		 */
		private void run(NodeCommEventHandler nceh, boolean sysInfo, String... args) {
			String[] cmd = new String[args.length + 1];
			cmd[0] = command;
			System.arraycopy(args, 0, cmd, 1, args.length);
			new ToolThread(nceh, sysInfo, cmd).start();
		}
	}

	private static class ToolThread extends Thread {
		private final NodeCommEventHandler nceh;
		private final boolean sysInfo;
		private final String[] cmd;

		ToolThread(NodeCommEventHandler nceh, boolean sysInfo, String[] cmd) {
			this.nceh = nceh;
			this.sysInfo = sysInfo;
			this.cmd = cmd;
		}

		@Override
		public void run() {
			Object result = null;
			Throwable error = null;
			try {
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				p.getOutputStream().close(); // the tool gets no input, so a prompt fails instead of hanging
				String out = new String(p.getInputStream().readAllBytes());
				if (p.waitFor() != 0)
					error = new PluginOperationFailedException(out.trim());
				else if (sysInfo)
					result = parseSysInfo(out);
				else
					result = Boolean.TRUE;
			} catch (Exception e) { // also a null argument, so that nceh is still called
				error = new PluginOperationFailedException(e.getMessage() != null ? e.getMessage() : e.toString());
			}
			nceh.handleEvent(result, error);
		}

		private static NodeSysInfo parseSysInfo(String out) {
			NodeSysInfo info = new NodeSysInfo();
			for (String line : out.split("\\R")) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String value = line.substring(colon + 1).trim();
				switch (line.substring(0, colon).trim()) {
				case "Manufacturer":
					info.manufacturer = value;
					break;
				case "Model":
					info.model = value;
					break;
				case "SerialNumber":
					info.serialNumber = value;
					break;
				case "BiosVersion":
					info.biosVersion = value;
					break;
				case "BmcVersion":
					info.bmcVersion = value;
					break;
				default:
					break;
				}
			}
			return info;
		}
	}
}
