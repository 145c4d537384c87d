/*
 * Collects hardware inventory from a BMC through an OEM IPMI command (NetFn 0x3C, command 0x02)
 * and reports it as an Inventory to externalEventHandler. start() resets the state and raises a
 * null event; from then on each IPMI reply re-enters handleEvent, which stores or parses the data
 * and calls nextCmd to send the following request, so a run is a chain of asynchronous callbacks.
 * Progress lives in instance fields that each callback reads and advances, and each request goes
 * out only after the previous reply has been handled. Pass 0 reads each component's record count
 * into componentNum, pass 1 fetches and decodes those records into four lists, and
 * collectInventory then turns the lists into PROCESSOR, MEMORY, NIC and STORAGE categories.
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

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30OemInspurInventoryHandler extends Nm15HandlerBase {

    /**
     * OEM network function and command used by every request of a run and by testCapability.
     */
    private final byte NetFn = 0x3C;
    private final byte GetInventory = 0x02;
    /**
     * Number of bytes at the start of a pass-1 reply's data before the first record; record i
     * begins at 3 + i × record size.
     */
    private final byte ResponseDataOffset = 3;

    /**
     * Fixed record strides per component type in a pass-1 reply; for CPUs the second record starts
     * at 3 + 76 = 79. Each equals the last offset read by the matching add…M5 method plus its
     * width, e.g. the memory part number at 38 for 20 bytes ends at 58.
     */
    private final byte CpuInfoByteNumM5 = 76;
    private final byte MemInfoByteNumM5 = 58;
    private final byte DiskInfoByteNumM5 = 45;
    private final byte NicByteNumM5 = 31;

    /**
     * Same object handed to the base constructor, kept with its Nm30Commands type for
     * getIpmiInstance().
     */
    private Nm30Commands nm30Commands;
    /**
     * Last Inventory handed to externalEventHandler: either the collected one or an empty one
     * after an exception.
     */
    private Inventory ret = null;
    private NodeSysInfo oemNodeSysInfo;
    // Index into componentId of the component currently queried
    private int componentIndex;
    // 0: querying component counts, 1: querying component details, -1: done
    private int pass;

    /**
     * Component ids sent as the first data byte, in query order; position, not value, decides
     * which parser pass 1 uses.
     */
    private byte[] componentId = {0x01, 0x02, 0x06, 0x03};
    /**
     * Record counts from pass 0, indexed like componentId. They are signed bytes, so a reported
     * count above 127 reads as negative and pass 1 skips that component. start() does not clear
     * them, so a component whose count query fails keeps the value from an earlier run.
     */
    private byte[] componentNum = {0x0, 0x0, 0x0, 0x0};

    /**
     * Parsed records, null until the first pass-1 reply of that type and reset to null by start();
     * only records whose present byte is 1 are added.
     */
    private ArrayList<Nm30OemInspurInventoryHandler.cpuInfoM5> cpuInfoM5List;
    private ArrayList<Nm30OemInspurInventoryHandler.memInfoM5> memInfoM5List;
    private ArrayList<Nm30OemInspurInventoryHandler.driveInfoM5> driveInfoM5List;
    private ArrayList<Nm30OemInspurInventoryHandler.nicInfoM5> nicInfoM5List;

    /**
     * One CPU record of 76 bytes: four single bytes, a 48-byte name at offset 4, four-byte fields
     * at 52 and 56, then eight two-byte fields from 60 to 74.
     */
    private class cpuInfoM5
    {
        byte index;                		// Index
        byte present;              	 	// 0: Empty, 1: Present
        byte enable;               		// Enabled state
        byte sku;                  		// SKU
        String processorName;      	    // Processor Name
        int cpuID;                 		// CPU ID
        int microCode;            	 	// CPU Microcode Version
        int maxSpeed;              		// Max CPU speed
        int core;                  		// total Cores
        int usedCore;              		// Used Cores
        int l1_Cache;              		// Total L1 Cache
        int l2_Cache;              		// Total L2 Cache
        int l3_Cache;             	 	// Total L3 Cache
        int cpuTDP;           	  		// CPU TDP
        int character;            		// CPU Characteristics
    }

    /**
     * One memory record of 58 bytes; the text fields are fixed-width slices (manufacturer 10,
     * serial 10, part number 20) that may carry padding, which collectInventory trims.
     */
    private class memInfoM5
    {
        byte index;						// Index
        byte present; 		     		// 0: Empty, 1: Present
        byte enable;				 	// Enabled state
        byte location;       	   		// Socket location, bits 7-5, 4-2 and 1-0
        String manu;					// Manufacturer
        int maxSpeed;					// Max Support Speed
        int curSpeed;					// Current Speed
        byte memType;					// Memory Device Type 
        int typeDetail;				    // Memory Device Type Detail
        byte rank;       	  			// Memory Device Rank
        int dataWidth;					// Data Width
        int configuredVoltage;			// Configured Voltage
        int phySize;     		  	    // Physical Size (GB)
        String snNumber;                // Serial Number
        String pn;                      // Part Number
    }

    /**
     * One drive record of 45 bytes: three single bytes, a two-byte capacity at offset 3, then
     * 20-byte model and serial strings.
     */
    private class driveInfoM5
    {
        byte index;						// Index
        byte present;					// 0: Empty, 1: Present
        byte enable;					// Enabled state
        int capacity;					// Drive Capacity (GB)
        String model;				    // Model
        String snNumber; 	  	        // Serial Number
    }

    /**
     * One NIC record: seven single bytes, then macNum six-byte addresses from offset 7; the
     * 31-byte stride leaves room for four.
     */
    private class nicInfoM5
    {
        byte index;						// Index
        byte present;					// 0: Empty, 1: Present
        byte enable;					// Enabled state
        byte OnOffBoard;				// On-board or add-in NIC
        byte pcieSlot;					// PCIe slot
        byte portNum;					// Port number
        byte macNum;					// MAC Address number
        String macAddress[];			// MAC Address
    }

    /**
     * The node supplies oemNodeSysInfo; ret stays null until the first run reports.
     */
    public Nm30OemInspurInventoryHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        super(eventHandler, commands);
        nm30Commands = commands;
        oemNodeSysInfo = node.oemNodeSysInfo;
        ret = null;
    }

    /**
     * Sends one request whose data holds the first ByteNum values of Data1..Data3 (bytes past the
     * third stay zero, a negative ByteNum throws), addressed with rsAddr and rqAddr from the base
     * class. The reply or failure is delivered later to this object's handleEvent, which drives
     * the next step.
     */
    public void runCmd(byte NetFn, byte Cmd, byte ByteNum, byte Data1, byte Data2, byte Data3) {

        byte[] addData = new byte[ByteNum];
        if (ByteNum > 0) {
            addData[0] = Data1;
        }
        if (ByteNum > 1) {
            addData[1] = Data2;
        }
        if (ByteNum > 2) {
            addData[2] = Data3;
        }

        IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(nm15Commands.getRsAddr(), (byte) 0, NetFn, nm15Commands.getRqAddr(), (byte) 0, Cmd, addData);
        nm30Commands.getIpmiInstance().sendRequestGetResponse(ipmiPayloadReq, this);
    }

    /**
     * Clears the parsed lists and sets componentIndex to -1, so the first nextCmd() lands on index 0.
     */
    public int start() {
        PluginLogger.trace(nm30Commands.getBmcIp() + "start get inventory information");
        componentIndex = -1;
        pass = 0;
        cpuInfoM5List = null;
        memInfoM5List = null;
        driveInfoM5List = null;
        nicInfoM5List = null;
        // With pass 0 and componentIndex -1 this null event is not taken as completion, so
        // handleEventMethod calls nextCmd and the first count query goes out. Returns 0 at once;
        // results arrive later through externalEventHandler.
        handleEvent(null, null);
        return 0;
    }

    /**
     * Checks whether the BMC answers the inventory command by sending a count query for component
     * 1, shaped like pass 0. This handler's own run state is not touched.
     */
    public void testCapability(NodeCommEventHandler nceh) {

        class testingHandler implements NodeCommEventHandler {

            NodeCommEventHandler callback;

            public testingHandler(NodeCommEventHandler callback) {
                this.callback = callback;
            }

            @Override
            public int handleEvent(Object result, Throwable t) {
                if (t != null) {
                    // The Boolean is passed as the result object; both branches pass a null
                    // Throwable, and the reply's contents and completion code are not examined.
                    callback.handleEvent(false, null);
                } else {
                    callback.handleEvent(true, null);
                }
                return 0;
            }
        }
        testingHandler handler = new testingHandler(nceh);

        byte[] addData = new byte[3];
        addData[0] = 1;
        addData[1] = (byte) 0xFF;
        addData[2] = (byte) 0xFF;

        IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(nm15Commands.getRsAddr(), (byte) 0, NetFn, nm15Commands.getRqAddr(), (byte) 0, GetInventory, addData);
        nm30Commands.getIpmiInstance().sendRequestGetResponse(ipmiPayloadReq, handler);
    }

    /**
     * Advances to the next request. Trace: pass 0 sends indices 0–3; the fifth call switches to
     * pass 1 at index 0; pass 1 sends detail queries only for positive counts, recursing past zero
     * counts; the call after index 3 of pass 1 ends the run.
     */
    public void nextCmd() {
        componentIndex++;
        // After the last component, pass 0 rolls into pass 1 at index 0. After pass 1 both fields
        // become -1 and the final null event is raised; the switch below then does nothing.
        if (componentIndex >= componentId.length) {
            if (pass == 0) {
                pass = 1;
                componentIndex = 0;
            } else {
                componentIndex = -1;
                pass = -1;
                handleEvent(null, null);
            }
        }
        switch (pass) {
            case 0:
                if (componentIndex < componentId.length) {
                    // Count query: the component id followed by 0xFF, 0xFF; the reply's first data
                    // byte becomes its count.
                    runCmd(NetFn, GetInventory, (byte) 0x03, componentId[componentIndex], (byte) 0xFF, (byte) 0xFF);
                }
                break;
            case 1:
                if (componentNum[componentIndex] > 0) {
                    // Detail query: for a count of 4 the bytes are id, 0x00, 0x03, and the reply
                    // is parsed as 4 consecutive records.
                    runCmd(NetFn, GetInventory, (byte) 0x03, componentId[componentIndex], (byte) 0x00, (byte) (componentNum[componentIndex] - 1));
                } else {
                    // nothing to ask for this component: move on to the next one
                    nextCmd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for every IPMI callback and for the internal null events. Any exception from
     * parsing, sending or collecting, such as a reply shorter than count × record size, ends the
     * run: an empty Inventory is reported and no further request is sent.
     */
    @Override
    public int handleEvent(Object unknown, Throwable t) {

        try {
            handleEventMethod(unknown, t);
        } catch (Exception e) {
            PluginLogger.warn(nm15Commands.getBmcIp() + "Get inventory failed with exception:" + e.getMessage());
            ret = new Inventory();
            externalEventHandler.handleEvent(ret, null);
        }
        return 0;
    }

    /**
     * Handles one event and then continues the chain through nextCmd, except at completion, where
     * it reports instead, or when an exception escapes to handleEvent.
     */
    public int handleEventMethod(Object unknown, Throwable t) {
        // A transport failure skips this step: in pass 0 the component keeps its previous count,
        // in pass 1 its records are not added.
        if (t != null) {
            PluginLogger.warn(nm15Commands.getBmcIp() + "Inventory ipmi return failed with exception:" + t.getMessage());
            nextCmd();
            return 0;
        }

        if (unknown == null) {
            PluginLogger.trace(nm15Commands.getBmcIp() + "Inventory ipmi return null");
            // A null result is either the kick from start() or the final call from nextCmd() once
            // both fields are -1. Only the final call builds and reports the Inventory.
            if (componentIndex == -1 && pass == -1) {
                ret = collectInventory();
                externalEventHandler.handleEvent(ret, null);
                return 0;
            } else {
                nextCmd();
                return 0;
            }
        }

        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) unknown;
        try {
            // A failed completion code is handled like a Throwable: logged and skipped.
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            PluginLogger.warn(nm15Commands.getBmcIp() + "Inventory ipmi return: " + pe.getMessage());
            nextCmd();
            return 0;
        }
        byte[] data = rspMsg.getAddData();

        switch (pass) {
            case 0:
                // The first data byte is the count for the current component.
                componentNum[componentIndex] = data[0];
                break;
            case 1:
                // componentIndex points into componentId, so the parser is chosen by position: 0 CPU, 1
                // memory, 2 NIC, 3 drive. Reordering componentId without changing these cases
                // sends records to the wrong parser.
                switch (componentIndex) {
                    case 0:
                        // Each parser is called count times, but only records with present == 1
                        // are kept, so a list can end up shorter than the count.
                        for (int i = 0; i < componentNum[componentIndex]; i++) {
                            addCpuInfoM5(data, ResponseDataOffset + i * CpuInfoByteNumM5);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < componentNum[componentIndex]; i++) {
                            addMemInfoM5(data, ResponseDataOffset + i * MemInfoByteNumM5);
                        }
                        break;
                    case 2:
                        for (int i = 0; i < componentNum[componentIndex]; i++) {
                            addNicInfoM5(data, ResponseDataOffset + i * NicByteNumM5);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < componentNum[componentIndex]; i++) {
                            addDriveInfoM5(data, ResponseDataOffset + i * DiskInfoByteNumM5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every successfully handled reply leads to the next request or to the end of the run.
        nextCmd();
        return 0;
    }

    /**
     * Reads one CPU record at offset. Returns -1 only when data is null; otherwise it creates the
     * list on first use and adds an item only if the present byte equals 1, so an empty slot is
     * dropped but still takes its 76 bytes.
     */
    int addCpuInfoM5(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        if (cpuInfoM5List == null) {
            cpuInfoM5List = new ArrayList<cpuInfoM5>();
        }
        if (data[offset + 1] == 1) {
            cpuInfoM5 cpuItem = new cpuInfoM5();
            cpuItem.index = data[offset+0];
            cpuItem.present = data[offset+1];
            cpuItem.enable = data[offset+2];
            cpuItem.sku = data[offset+3];
            // Bytes are decoded with the platform default charset; padding is removed later by
            // trim(), which strips characters up to U+0020, NUL included.
            cpuItem.processorName = new String(data, offset+4, 48);
            cpuItem.cpuID = ByteArrayUtil.intXFromByteArrayLsbFirst(data, offset+52, 4);
            cpuItem.microCode = ByteArrayUtil.intXFromByteArrayLsbFirst(data, offset+56, 4);
            cpuItem.maxSpeed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+60);
            cpuItem.core = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+62);
            cpuItem.usedCore = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+64);
            cpuItem.l1_Cache = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+66);
            cpuItem.l2_Cache = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+68);
            cpuItem.l3_Cache = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+70);
            cpuItem.cpuTDP = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+72);
            cpuItem.character = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+74);
            cpuInfoM5List.add(cpuItem);
        }
        return 0;
    }

    /**
     * Same rules as addCpuInfoM5, for a 58-byte memory record.
     */
    int addMemInfoM5(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        if (memInfoM5List == null) {
            memInfoM5List = new ArrayList<memInfoM5>();
        }
        if (data[offset + 1] == 1) {
            memInfoM5 memItem = new memInfoM5();
            memItem.index = data[offset+0];
            memItem.present = data[offset+1];
            memItem.enable = data[offset+2];
            memItem.location = data[offset+3];
            memItem.manu = new String(data, offset+4, 10);
            memItem.maxSpeed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+14);
            memItem.curSpeed = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+16);
            memItem.memType = data[offset+18];
            memItem.typeDetail = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+19);
            memItem.rank = data[offset+21];
            memItem.dataWidth = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+22);
            memItem.configuredVoltage = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+24);
            // Physical size is in GB; collectInventory multiplies it by 1024 for the MiB property.
            memItem.phySize = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+26);
            memItem.snNumber = new String(data, offset+28, 10);
            memItem.pn = new String(data, offset+38, 20);
            memInfoM5List.add(memItem);
        }
        return 0;
    }

    /**
     * Same rules, for a 45-byte drive record: capacity at bytes 3–4, model at 5–24, serial at
     * 25–44.
     */
    int addDriveInfoM5(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        if (driveInfoM5List == null) {
            driveInfoM5List = new ArrayList<driveInfoM5>();
        }

        if (data[offset + 1] == 1) {
            driveInfoM5 driveItem = new driveInfoM5();
            driveItem.index = data[offset+0];
            driveItem.present = data[offset+1];
            driveItem.enable = data[offset+2];
            driveItem.capacity = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset+3);
            driveItem.model = new String(data, offset+5, 20);
            driveItem.snNumber = new String(data, offset+25, 20);
            driveInfoM5List.add(driveItem);
        }
        return 0;
    }

    /**
     * Same rules, for a NIC record; macNum sets how many addresses follow offset 7, and a negative
     * macNum makes the array allocation throw, which ends the run through handleEvent.
     */
    int addNicInfoM5(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        if (nicInfoM5List == null) {
            nicInfoM5List = new ArrayList<nicInfoM5>();
        }
        if (data[offset + 1] == 1) {
            nicInfoM5 nicItem = new nicInfoM5();

            nicItem.index = data[offset+0];
            nicItem.present = data[offset+1];
            nicItem.enable = data[offset+2];
            nicItem.OnOffBoard = data[offset+3];
            nicItem.pcieSlot = data[offset+4];
            nicItem.portNum = data[offset+5];
            nicItem.macNum = data[offset+6];
            nicItem.macAddress = new String[nicItem.macNum];
            StringBuilder macBuilder = new StringBuilder();
            for (int i = 0; i < nicItem.macNum; i++) {
                macBuilder.setLength(0);
                // Each byte prints as two uppercase hex digits and a colon; Formatter treats a
                // negative Byte as unsigned, so (byte)0xAB gives "AB:". Address i uses bytes
                // offset+7+6i through offset+12+6i.
                for (int j = 0; j < 6; j++) {
                    macBuilder.append(String.format("%02X:", data[offset + 7 + i * 6 + j]));
                }
                // Six groups give 18 characters, e.g. "0A:0B:0C:0D:0E:0F:"; cutting to 17 drops
                // the trailing colon.
                macBuilder.setLength(17);
                nicItem.macAddress[i] = new String(macBuilder);
            }
            nicInfoM5List.add(nicItem);
        }      
        return 0;

    }

    /**
     * Builds the reported Inventory from the parsed lists, adding a category only for a list that
     * exists and is non-empty, in the order PROCESSOR, MEMORY, NIC, STORAGE. With every list empty
     * it returns an Inventory with no categories.
     */
    Inventory collectInventory() {
		List<InventoryResourceCategory> info = new ArrayList<InventoryResourceCategory>();

		if (cpuInfoM5List != null && cpuInfoM5List.size()>0) {
			InventoryResourceCategory processorCores = new InventoryResourceCategory();
			processorCores.setType("PROCESSOR");
			InventoryProperty[] property = { new InventoryProperty("ProcessorCount",
					Integer.toString(cpuInfoM5List.size())) };
			processorCores.setProperties(property);

			// A resource whose properties fail to build stays in the array without properties; the
			// count still uses the list size.
			InventoryResource[] resource = new InventoryResource[cpuInfoM5List.size()];
			for (int i = 0; i < cpuInfoM5List.size(); i++) {
				resource[i] = new InventoryResource();
				resource[i].setType("Processor");
				resource[i].setName("");
				try {
					resource[i].setProperties(new InventoryProperty[] {
							new InventoryProperty("Model", cpuInfoM5List.get(i).processorName.trim()),
							new InventoryProperty("TotalCores", String.valueOf(cpuInfoM5List.get(i).core))});
				} catch (Exception ex) {
				}
			}
			processorCores.setResources(resource);
			info.add(processorCores);
		}

		if (memInfoM5List != null && memInfoM5List.size()>0) {
			InventoryResourceCategory memoryDimm = new InventoryResourceCategory();
			memoryDimm.setType("MEMORY");
			// Sum of phySize in GB, reported as TotalCapacityGiB.
			long memTotalCapacity = 0;

			InventoryResource[] resource = new InventoryResource[memInfoM5List.size()];
			for (int i = 0; i < memInfoM5List.size(); i++) {
				try {
					resource[i] = new InventoryResource();
					resource[i].setType("Memory");
					resource[i].setName("");
					// Example: phySize 32 gives DimmSizeMiB 32768; the two frequencies are copied
					// unchanged.
					resource[i].setProperties(new InventoryProperty[] {
							new InventoryProperty("DimmSizeMiB", Long.toString(memInfoM5List.get(i).phySize*1024)),
							new InventoryProperty("MaxFrequencyMHz", Long.toString(memInfoM5List.get(i).maxSpeed)),
							new InventoryProperty("OperatingFrequencyMHz", Long.toString(memInfoM5List.get(i).curSpeed)),
							new InventoryProperty("Manufacturer", memInfoM5List.get(i).manu.trim()),
							new InventoryProperty("PartNumber", memInfoM5List.get(i).pn.trim()),
						    new InventoryProperty("Type", memTypeToString(memInfoM5List.get(i).memType)),
							new InventoryProperty("SerialNumber", memInfoM5List.get(i).snNumber.trim()),
							new InventoryProperty("SocketLocator",
									memLocationToString(memInfoM5List.get(i).location)) });
					// Added only after setProperties succeeds, so a DIMM whose properties throw
					// adds nothing to the total but still counts in MemoryCount.
					memTotalCapacity += memInfoM5List.get(i).phySize;
				} catch (Exception ex) {

				}
			}
			memoryDimm.setResources(resource);
			memoryDimm.setProperties(new InventoryProperty[] {
					new InventoryProperty("MemoryCount", Integer.toString(memInfoM5List.size())),
					new InventoryProperty("TotalCapacityGiB", Long.toString(memTotalCapacity)) });

			info.add(memoryDimm);
		}

		// NICCount is the number of present NIC records, not the number of MAC addresses.
		if (nicInfoM5List != null && nicInfoM5List.size()>0) {
			InventoryResourceCategory networkPorts = new InventoryResourceCategory();
			networkPorts.setType("NIC");
			networkPorts.setProperties(
					new InventoryProperty[] { new InventoryProperty("NICCount", Integer.toString(nicInfoM5List.size())) });
			InventoryResource[] resource = new InventoryResource[nicInfoM5List.size()];
			for (int i = 0; i < nicInfoM5List.size(); i++) {
				resource[i] = new InventoryResource();
				// Names are NIC0, NIC1 and so on by list position, not by the record's index byte.
				resource[i].setName("NIC" + i);
				resource[i].setType("NIC");

				// Joins the addresses with commas and drops the final one: two addresses give
				// "A,B", none give an empty string.
				String macString = "";
				for (int j = 0; j < nicInfoM5List.get(i).macNum; j++) {
					try {
						macString += nicInfoM5List.get(i).macAddress[j] + ",";
					} catch (Exception ex) {
					}
				}
				if (macString.length() > 0) {
					macString = macString.substring(0, macString.length() - 1);
				}

				resource[i].setProperties(new InventoryProperty[] { new InventoryProperty("MacAddress", macString) });
			}
			networkPorts.setResources(resource);
			info.add(networkPorts);
		}

		if (driveInfoM5List != null && driveInfoM5List.size()>0) {
			InventoryResourceCategory disks = new InventoryResourceCategory();
			disks.setType("STORAGE");

			long diskTotalCapacityGB = 0;
			InventoryResource[] resource = new InventoryResource[driveInfoM5List.size()];
			for (int i = 0; i < driveInfoM5List.size(); i++) {
				try {
					resource[i] = new InventoryResource();
					resource[i].setName("DISK" + i);
					resource[i].setType("Disk");
					resource[i]
							.setProperties(new InventoryProperty[] { new InventoryProperty("CapacityGB", Integer.toString(driveInfoM5List.get(i).capacity)),
									new InventoryProperty("Model", driveInfoM5List.get(i).model.trim()),
									new InventoryProperty("SerialNumber", driveInfoM5List.get(i).snNumber.trim()) });
					// The int capacities are summed in a long.
					diskTotalCapacityGB += driveInfoM5List.get(i).capacity;
				} catch (Exception ex) {

				}

			}
			// DiskCount includes drives whose properties failed to build; TotalCapacityGB does
			// not.
			disks.setProperties(new InventoryProperty[] {
					new InventoryProperty("DiskCount", Integer.toString(driveInfoM5List.size())),
					new InventoryProperty("TotalCapacityGB", Long.toString(diskTotalCapacityGB)) });

			disks.setResources(resource);

			info.add(disks);
		}

		// A local Inventory; the field of the same name is set by the caller.
		Inventory ret = new Inventory();
		ret.setResourceCategories(info.toArray(new InventoryResourceCategory[0]));

		return ret;
	}

    /**
     * Maps the memory type code to a name: 1–20 and 24–30 have their own names, 21–23 give
     * "Reserved", and any value outside 1–30 gives "unknown", as 2 does.
     */
    String memTypeToString(byte type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = "other";
                break;
            case 2:
                typeName = "unknown";
                break;
            case 3:
                typeName = "DRAM";
                break;
            case 4:
                typeName = "EDRAM";
                break;
            case 5:
                typeName = "VRAM";
                break;
            case 6:
                typeName = "SRAM";
                break;
            case 7:
                typeName = "RAM";
                break;
            case 8:
                typeName = "ROM";
                break;
            case 9:
                typeName = "FLASH";
                break;
            case 10:
                typeName = "EEPROM";
                break;
            case 11:
                typeName = "FEPROM";
                break;
            case 12:
                typeName = "EPROM";
                break;
            case 13:
                typeName = "CDRAM";
                break;
            case 14:
                typeName = "3DRAM";
                break;
            case 15:
                typeName = "SDRAM";
                break;
            case 16:
                typeName = "SGRAM";
                break;
            case 17:
                typeName = "RDRAM";
                break;
            case 18:
                typeName = "DDR";
                break;
            case 19:
                typeName = "DDR2";
                break;
            case 20:
                typeName = "DDR2 FB-DIMM";
                break;
            case 21:
            case 22:
            case 23:
                typeName = "Reserved";
                break;
            case 24:
                typeName = "DDR3";
                break;
            case 25:
                typeName = "FBD2";
                break;
            case 26:
                typeName = "DDR4";
                break;
            case 27:
                typeName = "LPDDR";
                break;
            case 28:
                typeName = "LPDDR2";
                break;
            case 29:
                typeName = "LPDDR3";
                break;
            case 30:
                typeName = "LPDDR4";
                break;
            default:
                typeName = "unknown";
        }
        return typeName;
    }

    /**
     * Formats the location byte as three colon-separated fields from bits 7–5, 4–2 and 1–0.
     * Example: 0x45 gives "2:1:1"; masking after the int promotion keeps negative bytes right,
     * e.g. (byte)0xE0 gives "7:0:0".
     */
    String memLocationToString(byte loc) {
        StringBuilder locStr = new StringBuilder();
        locStr.append(String.format("%1d:", (loc & 0xE0) >> 5));
        locStr.append(String.format("%1d:", (loc & 0x1C) >> 2));
        locStr.append(String.format("%1d", loc & 0x03));
        return locStr.toString();
    }
}
