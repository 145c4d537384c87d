// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.api.helpers;

public class Inventory {
	private InventoryResourceCategory[] resourceCategories = new InventoryResourceCategory[0];

	public InventoryResourceCategory[] getResourceCategories() {
		return resourceCategories;
	}

	public void setResourceCategories(InventoryResourceCategory[] resourceCategories) {
		this.resourceCategories = resourceCategories;
	}
}
