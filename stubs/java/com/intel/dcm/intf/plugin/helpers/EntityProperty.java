// Stand-in for the management console's API (no registry serves it): only the members this plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

/** Keys of the node properties the console hands to a plug-in. */
public enum EntityProperty {
	BMC_ADDRESS, BMC_USERNAME, BMC_PASSWORD, BMC_KEY, IPMI_CIPHER_SUITE, INBAND_ADDRESS, INBAND_USERNAME,
	INBAND_PASSWORD, INBAND_OS_TYPE, INBAND_SSH_PORT, HARD_CAPPING
}
