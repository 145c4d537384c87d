// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.core;

public class PluginLogger {
	public static void trace(String message) {
		log("TRACE", message);
	}

	public static void info(String message) {
		log("INFO", message);
	}

	public static void warn(String message) {
		log("WARN", message);
	}

	private static void log(String level, String message) {
		System.err.println("[" + level + "] " + message);
	}
}
