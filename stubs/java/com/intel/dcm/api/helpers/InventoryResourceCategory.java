// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.api.helpers;

public class InventoryResourceCategory {
	private String type;
	private InventoryProperty[] properties;
	private InventoryResource[] resources;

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

	public InventoryResource[] getResources() {
		return resources;
	}

	public void setResources(InventoryResource[] resources) {
		this.resources = resources;
	}
}
