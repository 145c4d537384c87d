// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.api.helpers;

public class InventoryProperty {
	private final String name;
	private final String value;

	public InventoryProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
