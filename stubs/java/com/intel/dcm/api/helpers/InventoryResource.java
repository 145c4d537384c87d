// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.api.helpers;

public class InventoryResource {
	private String name;
	private String type;
	private InventoryProperty[] properties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public InventoryProperty[] getProperties() {
		return properties;
	}

	public void setProperties(InventoryProperty[] properties) {
		this.properties = properties;
	}
}
