/*
 * Walks a fixed grid of OEM IPMI requests, netFn 0x3a and command 0x27, over four component
 * groups. It turns the successful replies into an Inventory of processors, memory DIMMs and
 * network ports. start resets the cursor and result lists, then fires the first request through
 * handleEvent. Each reply comes back in handleEvent and is parsed by the add method for the
 * current category; nextStep then advances the cursor and runCmd sends the next request. When
 * nextStep runs out of combinations, collectInventory builds the result and it is handed to the
 * external event handler. The cursor fields category and dataIndex1 to dataIndex3 are shared by
 * nextStep and runCmd, so each request is built from the position nextStep has just set.
 */
package priroto;

import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.List;

import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30OemSugonInventoryHandler extends Nm15HandlerBase {
    private final byte sugonInventoryNetFn = 0x3a;
    private final byte sugonInventoryCmd = 0x27;
    /**
     * Indexed by category: row 0 of parameterScope and case 0 of the response switch pair with
     * 0x02, and so on through 0x08 for case 3.
     */
    private final byte[] componentId = {0x02, 0x03, 0x04, 0x08};
    /**
     * Each row holds inclusive min and max pairs: elements 0 and 1 bound dataIndex1, 2 and 3 bound
     * dataIndex2, 4 and 5 bound dataIndex3. The memory row spans 9 by 16 by 2, so 288 requests,
     * against 9 for each other row and 315 in total.
     */
    private final byte parameterScope[][] = {{0, 8, 0, 0, 0, 0},   // cpu
                                             {0, 8, 0, 15, 0, 1},   // mem
                                             {0, 8, 0, 0, 0, 0},    // hdd
                                             {0, 8, 0, 0, 0, 0}};   // nic
    /**
     * Reused request payload: component id followed by dataIndex1, dataIndex2 and dataIndex3,
     * refilled by runCmd before every send.
     */
    private byte[] addData = new byte[4];
    private ArrayList<cpuInfo> cpuInfoList;
    private ArrayList<memInfo> memInfoList;
    private ArrayList<driveInfo> driveInfoList;
    private ArrayList<nicInfo> nicInfoList;
    private byte rsAddr;
    private byte rqAddr;
    /**
     * Cursor position; a dataIndex3 of -1 tells nextStep to load the starting indices instead of
     * incrementing.
     */
    private int category;
    private int dataIndex1;
    private int dataIndex2;
    private int dataIndex3;
    private Inventory ret = null;
    private NodeSysInfo oemNodeSysInfo;
    private Nm30Commands nm30Commands;

    // cpu info
    private class cpuInfo {
        String processorName;
        String processorModel;
    }

    // mem info
    private class memInfo {
        String memName;
        String memType;
        int memFreq;
        int memSize;
        String manu;
        String pn;
        String sn;
    }

    // hdd info
    private class driveInfo {
    }

    // nic info
    private class nicInfo {
        String mac;
    }

    public Nm30OemSugonInventoryHandler(
            NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        super(eventHandler, commands);
        nm30Commands = commands;
        oemNodeSysInfo = node.oemNodeSysInfo;
        ret = null;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e) {
        try {
            handleEventMethod(unknown, e);
        } catch (Exception ee) {
            PluginLogger.warn(
                    nm15Commands.getBmcIp() +
                    "Get inventory failed with exception:" +
                    ee.getMessage());
            ret = new Inventory();
            if (externalEventHandler != null) {
                externalEventHandler.handleEvent(ret, null);
            }
        }
        return 0;
    }

    /**
     * Called with both arguments null for the first request, with a Throwable when a send failed,
     * or with the reply object. Failed sends and non-successful completion codes only skip the
     * current slot. Every branch advances the cursor and then either sends the next request or,
     * once the grid is exhausted, delivers the collected inventory.
     */
    public int handleEventMethod(Object unknown, Throwable e) {
        byte[] data;

        // first command
        if (unknown == null && e == null) {
            if (nextStep()) {
                runCmd();
            } else {
                ret = collectInventory();
                externalEventHandler.handleEvent(ret, null);
            }

            return 0;
        }

        // run command threw exceptions
        if (e != null) {
            if (nextStep()) {
                runCmd();
            } else {
                ret = collectInventory();
                externalEventHandler.handleEvent(ret, null);
            }

            return 0;
        }

        // process response
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)unknown;
        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            if (nextStep()) {
                runCmd();
            } else {
                ret = collectInventory();
                externalEventHandler.handleEvent(ret, null);
            }

            return 0;
        }

        data = rspMsg.getAddData();
        // category still holds the value used to build this reply's request, because nextStep only
        // moves it after the reply is parsed.
        switch (category) {
            case 0:
                addCpuInfo(data);
                break;
            case 1:
                addMemInfo(data);
                break;
            case 2:
                addDriveInfo(data);
                break;
            case 3:
                addNicInfo(data);
                break;

            default:
                break;
        }

        if (nextStep()) {
            runCmd();
        } else {
            ret = collectInventory();
            externalEventHandler.handleEvent(ret, null);
        }

        return 0;
    }

    int addCpuInfo(byte[] data) {
        if (data == null) {
            return -1;
        }
        if (cpuInfoList == null) {
            cpuInfoList = new ArrayList<cpuInfo>();
        }

        // Only replies whose first two bytes are both 0x01 produce an entry; any other reply adds
        // nothing, though the list has already been created above.
        if (data[0] != 0x1 || data[1] != 0x1) {
            return 0;
        }

        cpuInfo cpuItem = new cpuInfo();
        // Name comes from bytes 2 to 9 and model from bytes 22 to 85, decoded with the platform
        // default charset and trimmed of padding.
        cpuItem.processorName = new String(data, 2, 8).trim();
        cpuItem.processorModel = new String(data, 22, 64).trim();

        cpuInfoList.add(cpuItem);

        return 0;
    }

    int addMemInfo(byte[] data) {
        if (data == null) {
            return -1;
        }
        if (memInfoList == null) {
            memInfoList = new ArrayList<memInfo>();
        }

        if (data[0] != 0x1 || data[1] != 0x1) {
            return 0;
        }

        memInfo memItem = new memInfo();
        // Fixed layout: name in bytes 2 to 25, type code at 26, speed code at 28, size at 31,
        // manufacturer 33 to 48, part number 49 to 80 and serial bytes 81 to 84.
        memItem.memName = new String(data, 2, 24).trim();
        // Only type code 0x04 and speed code 0x0f are recognised; every other code is stored as
        // null or 0.
        if (data[26] == 0x4) {
            memItem.memType = "DDR4";
        } else {
            memItem.memType = null;
        }
        if (data[28] == 0x0f) {
            memItem.memFreq = 2666;
        } else {
            memItem.memFreq = 0;
        }
        // Unsigned byte, so 0x80 is 128. This value is summed as GiB and multiplied by 1024 for
        // MiB, so 32 gives 32768.
        memItem.memSize = data[31] & 0xFF;
        memItem.manu = new String(data, 33, 16).trim();
        memItem.pn = new String(data, 49, 32).trim();
        StringBuilder snStr = new StringBuilder();
        // Each serial byte becomes two uppercase hex digits, so 0x12, 0xAB, 0x00, 0x7F gives
        // 12AB007F; Formatter prints a negative byte as its unsigned value.
        for (int i=0; i<4; i++) {
            snStr.append(String.format("%02X", data[81 + i]));
        }
        memItem.sn =  new String(snStr);

        memInfoList.add(memItem);

        return 0;
    }

    int addDriveInfo(byte[] data) {
        if (data == null) {
            return -1;
        }
        if (driveInfoList == null) {
            driveInfoList = new ArrayList<driveInfo>();
        }

        if (data[0] != 0x1 || data[1] != 0x1) {
            return 0;
        }

        // Todo: add process

        return 0;
    }

    int addNicInfo(byte[] data) {
        if (data == null) {
            return -1;
        }
        if (nicInfoList == null) {
            nicInfoList = new ArrayList<nicInfo>();
        }

        if (data[0] != 0x1 || data[1] != 0x1) {
            return 0;
        }

        nicInfo nicItem = new nicInfo();
        StringBuilder macStr = new StringBuilder();
        // MAC comes from bytes 41 to 46. Six "XX:" groups make 18 characters, and cutting to 17
        // drops the trailing colon, giving for example 00:1A:2B:3C:4D:5E.
        for (int i=0; i<6; i++) {
            macStr.append(String.format("%02X:", data[41+i]));
        }
        macStr.setLength(17);
        nicItem.mac =  new String(macStr);

        nicInfoList.add(nicItem);

        return 0;
    }

    /**
     * Advances the cursor like an odometer: dataIndex3 is the fastest digit, then dataIndex2, then
     * dataIndex1, then category, and each lower index resets to its range minimum when it rolls
     * over. For cpu, the first call loads 0,0,0 and returns true. The next call pushes dataIndex3
     * past its max of 0, so it and then dataIndex2 reset, and dataIndex1 becomes 1. After
     * dataIndex1 passes 8, category moves to 1 with the memory row minimums. The method returns
     * false once category reaches parameterScope.length.
     */
    public boolean nextStep() {
        if (dataIndex3 == -1) {
            dataIndex3 = parameterScope[category][4];
            dataIndex2 = parameterScope[category][2];
            dataIndex1 = parameterScope[category][0];
        } else {
            dataIndex3++;
        }
        if (dataIndex3 >= parameterScope[category][4] &&
            dataIndex3 <= parameterScope[category][5]) {

            return true;
        }
        // else loop out then increase index2

        dataIndex3 = parameterScope[category][4];
        dataIndex2++;
        if (dataIndex2 >= parameterScope[category][2] &&
            dataIndex2 <= parameterScope[category][3]) {

            return true;
        }
        // else loop out then increase index1

        dataIndex2 = parameterScope[category][2];
        dataIndex1++;
        if (dataIndex1 >= parameterScope[category][0] &&
            dataIndex1 <= parameterScope[category][1]) {

            return true;
        }
        // else loop out then increase category index

        category++;
        if (category < parameterScope.length) {
            dataIndex3 = parameterScope[category][4];
            dataIndex2 = parameterScope[category][2];
            dataIndex1 = parameterScope[category][0];

            return true;
        }
        // else loop out then completed

        return false;
    }

    /**
     * Builds the request from the cursor nextStep last set and sends it with this handler as the
     * callback, so the reply re-enters handleEvent. The indices fit in a byte since their ranges
     * stop at 15.
     */
    public void runCmd() {
        addData[0] = componentId[category];
        addData[1] = (byte) dataIndex1;
        addData[2] = (byte) dataIndex2;
        addData[3] = (byte) dataIndex3;

        IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr,
                                                                          (byte) 0,
                                                                          sugonInventoryNetFn,
                                                                          rqAddr,
                                                                          (byte) 0,
                                                                          sugonInventoryCmd,
                                                                          addData);

        nm30Commands.getIpmiInstance().sendRequestGetResponse(
                ipmiPayloadReq,
                this);
    }

    /**
     * Reads the addresses used by every request, puts the cursor before the first slot and clears
     * results from a previous walk. It then calls handleEvent with two nulls to send the first
     * request.
     */
    public int start() {
        rsAddr = nm15Commands.getRsAddr();
        rqAddr = nm15Commands.getRqAddr();

        category = dataIndex1 = dataIndex2 = 0;
        dataIndex3 = -1;

        cpuInfoList = null;
        memInfoList = null;
        driveInfoList = null;
        nicInfoList = null;

        handleEvent(null, null);
        return 0;
    }

    /**
     * Emits PROCESSOR, MEMORY and NIC categories in that order, each only when its list holds at
     * least one entry. A group whose replies all failed the header check ends with an empty list
     * and no category.
     */
    Inventory collectInventory() {
        List<InventoryResourceCategory> info = new ArrayList<InventoryResourceCategory>();

        // fill in cpu info
        if (cpuInfoList != null && cpuInfoList.size() > 0) {
            // fill in processor info
            InventoryResourceCategory processorCores = new InventoryResourceCategory();
            processorCores.setType("PROCESSOR");
            InventoryProperty[] property = {
                    new InventoryProperty("ProcessorCount", Integer.toString(cpuInfoList.size()))};
            processorCores.setProperties(property);

            InventoryResource[] resource = new InventoryResource[cpuInfoList.size()];
            for (int i=0; i<cpuInfoList.size(); i++) {
                resource[i] = new InventoryResource();
                resource[i].setName(cpuInfoList.get(i).processorName);
                resource[i].setType("Processor");
                property = new InventoryProperty[]{
                        new InventoryProperty("Model", cpuInfoList.get(i).processorModel)};
                resource[i].setProperties(property);
            }
            processorCores.setResources(resource);

            info.add(processorCores);
        }

        // fill in mem info
        if (memInfoList != null && memInfoList.size() > 0) {
            // fill in memory info
            InventoryResourceCategory memoryDimm = new InventoryResourceCategory();
            memoryDimm.setType("MEMORY");
            long memTotalCapacity = 0;
            InventoryProperty[] property;

            InventoryResource[] resource = new InventoryResource[memInfoList.size()];
            for (int i=0; i<memInfoList.size(); i++) {
                resource[i] = new InventoryResource();
                resource[i].setName(memInfoList.get(i).memName);
                resource[i].setType("Memory");

                // Unknown frequency or type is reported as an empty string
                String memFreq = (memInfoList.get(i).memFreq > 0)
                        ? Long.toString(memInfoList.get(i).memFreq) : "";
                String memType = (memInfoList.get(i).memType != null)
                        ? memInfoList.get(i).memType : "";
                property = new InventoryProperty[]{
                        new InventoryProperty(
                                "DimmSizeMiB", Long.toString(memInfoList.get(i).memSize * 1024)),
                        new InventoryProperty("FrequencyMHz", memFreq),
                        new InventoryProperty("Manufacturer", memInfoList.get(i).manu),
                        new InventoryProperty("PartNumber", memInfoList.get(i).pn),
                        new InventoryProperty("SerialNumber", memInfoList.get(i).sn),
                        new InventoryProperty("Type", memType)};
                resource[i].setProperties(property);
                // A DIMM of 16 and one of 32 yield DimmSizeMiB values of 16384 and 32768 and a
                // TotalCapacityGiB of 48.
                memTotalCapacity += memInfoList.get(i).memSize;
            }
            memoryDimm.setResources(resource);

            property = new InventoryProperty[]{
                    new InventoryProperty("MemoryCount", Integer.toString(memInfoList.size())),
                    new InventoryProperty("TotalCapacityGiB", Long.toString(memTotalCapacity))};
            memoryDimm.setProperties(property);

            info.add(memoryDimm);
        }

        // fill in nic info
        if (nicInfoList != null && nicInfoList.size() > 0) {
            // fill in network info
            InventoryResourceCategory networkPorts = new InventoryResourceCategory();
            networkPorts.setType("NIC");
            InventoryProperty[] property = {
                    new InventoryProperty("NICCount", Integer.toString(nicInfoList.size()))};
            networkPorts.setProperties(property);

            InventoryResource[] resource = new InventoryResource[nicInfoList.size()];
            for (int i=0; i<nicInfoList.size(); i++) {
                resource[i] = new InventoryResource();
                // Names are positional, NIC0, NIC1 and so on, in the order the replies were
                // parsed.
                resource[i].setName("NIC"+i);
                resource[i].setType("NIC");
                property = new InventoryProperty[]{
                        new InventoryProperty("MacAddress", nicInfoList.get(i).mac)};
                resource[i].setProperties(property);
            }
            networkPorts.setResources(resource);

            info.add(networkPorts);
        }

        // This local shadows the ret field; the callers in handleEventMethod store the returned
        // value in that field.
        Inventory ret = new Inventory();
        ret.setResourceCategories(info.toArray(new InventoryResourceCategory[0]));

        return ret;
    }
}
