// Stand-in for the node-interface library (no registry serves it): only the members this plug-in calls.
package ni.util;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.List;

import ni.redfishlib.RedfishContext;

/**
 * Keeps the IPMI inventory's categories and adds the Redfish ones whose type is not there yet;
 * either side failing leaves the other's result.
 */
public class SeqMergeInventoryDataHandler implements NodeCommEventHandler {
	private final NodeCommEventHandler handler;
	private final RedfishContext redfish;

	public SeqMergeInventoryDataHandler(NodeCommEventHandler handler, RedfishContext redfish) {
		this.handler = handler;
		this.redfish = redfish;
	}

	@Override
	public int handleEvent(Object result, Throwable error) {
		redfish.getInventoryInformationMeasurement((redfishResult, redfishError) -> {
			if (redfishResult == null) {
				return handler.handleEvent(result, error);
			}
			if (result == null) {
				return handler.handleEvent(redfishResult, null);
			}
			List<InventoryResourceCategory> merged = new ArrayList<InventoryResourceCategory>(
					List.of(((Inventory) result).getResourceCategories()));
			for (InventoryResourceCategory category : ((Inventory) redfishResult).getResourceCategories()) {
				if (merged.stream().noneMatch(c -> c.getType().equals(category.getType()))) {
					merged.add(category);
				}
			}
			Inventory inventory = new Inventory();
			inventory.setResourceCategories(merged.toArray(new InventoryResourceCategory[0]));
			return handler.handleEvent(inventory, null);
		});
		return 0;
	}
}
