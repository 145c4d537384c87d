// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.redfishlib;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/** A Redfish client for one BMC, over HTTP. Each call reports on its own thread. */
public class RedfishContext {
	private String address, user = "", password = "";

	public void setNodeProperties(Properties properties) {
		address = properties.getProperty(EntityProperty.BMC_ADDRESS.toString(), address);
		user = properties.getProperty(EntityProperty.BMC_USERNAME.toString(), user);
		password = properties.getProperty(EntityProperty.BMC_PASSWORD.toString(), password);
	}

	/** Reports Boolean.TRUE when the service root answers within the given attempts, else Boolean.FALSE. */
	public void connect(NodeCommEventHandler handler, int attempts) {
		new Thread(() -> {
			for (int i = 0; i < attempts; i++) {
				try {
					get("/redfish/v1/");
					handler.handleEvent(Boolean.TRUE, null);
					return;
				} catch (IOException | JSONException e) {
				}
			}
			handler.handleEvent(Boolean.FALSE, null);
		}).start();
	}

	/**
	 * Empty in this stub: no connection is held between calls, because get opens and disconnects
	 * its own HTTP connection on each request.
	 */
	public void disconnect() {
	}

	/** Reports /redfish/v1/Systems/1 as a JSONObject. */
	public void getSystem(NodeCommEventHandler handler) {
		new Thread(() -> {
			JSONObject system;
			try {
				// The stub reads only the system with ID 1 and does not look it up in the Systems
				// collection.
				system = get("/redfish/v1/Systems/1");
			} catch (IOException | JSONException e) {
				handler.handleEvent(null, new PluginOperationFailedException("Redfish request failed: " + e.getMessage()));
				return;
			}
			handler.handleEvent(system, null);
		}).start();
	}

	/** Categories SYSTEM, PROCESSOR and MEMORY from /redfish/v1/Systems/1. */
	public void getInventoryInformationMeasurement(NodeCommEventHandler handler) {
		getSystem((result, error) -> {
			if (error != null) {
				return handler.handleEvent(null, error);
			}
			JSONObject system = (JSONObject) result;
			JSONObject processors = system.optJSONObject("ProcessorSummary", new JSONObject());
			JSONObject memory = system.optJSONObject("MemorySummary", new JSONObject());
			Inventory inventory = new Inventory();
			inventory.setResourceCategories(new InventoryResourceCategory[] {
					category("SYSTEM", property(system, "Manufacturer", "Manufacturer"), property(system, "Model", "Model"),
							property(system, "SerialNumber", "SerialNumber")),
					category("PROCESSOR", property(processors, "ProcessorCount", "Count"), property(processors, "Model", "Model")),
					category("MEMORY", property(memory, "TotalCapacityGiB", "TotalSystemMemoryGiB")) });
			return handler.handleEvent(inventory, null);
		});
	}

	private static InventoryResourceCategory category(String type, InventoryProperty... properties) {
		InventoryResourceCategory category = new InventoryResourceCategory();
		category.setType(type);
		category.setProperties(properties);
		return category;
	}

	private static InventoryProperty property(JSONObject json, String name, String key) {
		return new InventoryProperty(name, json.has(key) ? json.get(key).toString() : "");
	}

	private JSONObject get(String path) throws IOException {
		// The stub always uses plain HTTP to the stored address, with Basic authentication on
		// every request and 5-second connect and read timeouts.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + path).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try {
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}
}
