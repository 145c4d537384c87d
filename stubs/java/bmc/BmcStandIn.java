// A stand-in for a server's BMC (IPMI over UDP port 623, Redfish over HTTP port 80) answering from a state file; not a real BMC.
/*
 * Command byte layouts: the project's reference for every IPMI exchange between the plug-in and a BMC.
 * Offsets are 0-based; multi-byte integers are LSB first. "data" = the request bytes after cmd, or the reply
 * bytes after the completion code (IpmiPayloadResponse.getAddData()). Every NetFn 2E request and reply data
 * starts with the IANA 57 01 00, so the [3..] offsets of the 2E commands count from the start of data.
 *
 * Wire: one UDP datagram per message, no RMCP/session header.
 *   request   rsAddr 20, netFn<<2|rsLun, chk1, rqAddr 81, rqSeq<<2|rqLun, cmd, data..., chk2
 *   response  rqAddr, (netFn+1)<<2|rqLun, chk1, rsAddr, rqSeq<<2|rsLun, cmd, completion code, data..., chk2
 *   chk1 = -(byte 0 + byte 1), chk2 = -(sum of bytes 3 .. n-2), mod 256. Bad checksums: the datagram is dropped.
 * Errors: unknown command C1, request data too short C7, bad IANA CC (invalid data field).
 *
 * 06/01 Get Device ID     rep [0] device id [1] rev [2] fw major (6:0) [3] fw minor BCD (0x17 = "17") [4] IPMI 02
 *                         [5] support [6..8] manufacturer ID (20 bits) [9..14] product id, aux fw 0
 *                         bmcVersion = major + "." + String.format("%02x", minor)
 * 06/04 Get Self Test     rep [0] 55 OK, 56 Warning, other Critical [1] 0
 * 06/59 Get Sys Info      req [0] 0 get [1] parameter (1 BIOS version, 2 system name) [2] set 0 [3] block 0
 *                         rep [0] revision 11 [1] set 0 [2] encoding 0 ASCII [3] length n [4..4+n) string
 *                         unknown parameter or value not in the state: 80
 * 0A/22 Reserve SDR Repo  rep [0..1] reservation id
 * 0A/23 Get SDR           req [0..1] reservation id [2..3] record id (first 0) [4] offset 0 [5] FF (all)
 *                         rep [0..1] next record id (FFFF after the last) [2..] the whole record
 *                         bad reservation C5, unknown record CB
 *       Full Sensor Record  [0..1] record id [2] 51 [3] type 01 [4] total-5 [5] owner 20 [6] lun 0 [7] sensor
 *                           number [8..46] 0 except [24] M=1, [47] C0|n (n <= 16) [48..48+n) name ASCII
 * 04/2D Get Sensor Rdg    req [0] sensor number  rep [0] raw reading [1] 40 scanning [2] 00; unknown sensor CB
 * 2E/C1 Set Policy        req [3] 3:0 domain, 4 enabled [4] policy id [5] 3:0 trigger (0 none), 4 action (1 add/
 *                         modify, 0 remove), 6:5 aggressive (10 = 0x40 hard capping) [6] exceptions 0 [7..8] limit W
 *                         [9..12] correction ms [13..14] trigger limit 0 [15..16] reporting period 0
 *                         add: unknown domain 81, id >= maxSettings 80, limit outside [min,max] power 82,
 *                         correction outside [min,max] 83; stores the policy, resets its statistics.
 *                         remove: no such policy 80.  rep IANA
 * 2E/C7 Reset Statistics  req [3] mode 0 global (every statistic) [4] domain [5] policy id  rep IANA
 * 2E/C8 Get Statistics    req [3] mode: 01 domain power, 02 inlet C, 04 airflow 1/10 CFM, 05 outlet C, 11 power of
 *                         policy [5] over its correction time; [4] 3:0 domain [5] policy id
 *                         rep [3..4] current [5..6] min [7..8] max [9..10] average [11..14] timestamp epoch s
 *                         [15..18] reporting period of the domain s [19] domain | 10 admin | 20 oper | 40 measuring
 *                         power is capped by a standing policy of its domain; min/max/average over the reads
 *                         since the last reset; unknown domain 81, mode 11 without the policy 80
 * 2E/C9 Get Capabilities  req [3] 3:0 domain [4] trigger 0 | power policy 10
 *                         rep [3] max concurrent settings [4..5] max power W [6..7] min power W [8..11] min
 *                         correction ms [12..15] max correction ms [16..17] min period s [18..19] max period s
 *                         [20] domain; unknown domain 81
 * 2E/CA Get Version       rep [3] NM version (05 3.0, 06 4.0, 07 5.0) [4] IPMI interface 05 [5] patch 0 [6] 1 [7] 0
 * 2E/D0 Set Report Period req [3] domain [4..5] s; unknown domain 81, outside [min,max] 85.  rep IANA
 * 2E/60 PTU Launch        req [3] 01 launch.  rep IANA
 * 2E/64 CUPS Capabilities rep [3] bit 0 CUPS enabled on the platform [4] CUPS version 01
 * 2E/65 Get CUPS Data     req [3] 03 dynamic load factors  rep [3..4] CPU [5..6] memory [7..8] I/O % (FFFF if
 *                         absent); not configured through 66, or no CUPS: D5
 * 2E/66 Set CUPS Config   req [3] bit 0 enable; no CUPS on the platform D5.  rep IANA
 * 2E/4C PMem DIMM list    rep [3] count n, n x (socket, channel, slot)            (4C/4D: C1 on NM 3.0)
 * 2E/4D PMem DIMM health  req [3] socket [4] channel [5] slot  rep [3] 0 OK, 1 Warning, 2 Critical; unknown CB
 * 3C/02 Inspur inventory  req [0] component (1 CPU, 2 memory, 3 drive, 6 NIC) [1] start [2] end; unknown comp. CB
 *                         count ([1] = [2] = FF): rep [0] records of the component
 *                         detail: rep [0] component [1] start [2] end, records start..end back to back
 *       CPU 76 bytes      [0] index [1] present [2] enabled [3] sku [4..52) name (NUL padded) [52..56) cpuID
 *                         [56..60) microcode [60..62) max MHz [62..64) cores [64..66) used cores [66..68) L1
 *                         [68..70) L2 [70..72) L3 [72..74) TDP [74..76) characteristics
 *       memory 58 bytes   [0] index [1] present [2] enabled [3] location (7-5 socket, 4-2 channel, 1-0 slot)
 *                         [4..14) manufacturer [14..16) max speed [16..18) current speed [18] type (26 DDR4)
 *                         [19..21) type detail [21] rank [22..24) data width [24..26) voltage [26..28) size GB
 *                         [28..38) serial [38..58) part number
 *       drive 45 bytes    [0] index [1] present [2] enabled [3..5) capacity GB [5..25) model [25..45) serial
 *       NIC 31 bytes      [0] index [1] present [2] enabled [3] on/off board [4] PCIe slot [5] ports
 *                         [6] MAC count m (<= 4) [7..7+6m) MACs
 * 3A/27 Sugon inventory   req [0] component (02 CPU, 03 memory, 04 drive, 08 NIC) [1] index1 [2] index2 [3] index3
 *                         rep the record of that tuple; absent CB
 *       CPU 86 bytes      [0] 1 [1] 1 present [2..10) name [22..86) model
 *       memory 85 bytes   [0] 1 [1] 1 [2..26) name [26] type (4 DDR4) [28] frequency (0F 2666) [31] size GB
 *                         [33..49) manufacturer [49..81) part number [81..85) serial
 *       NIC 47 bytes      [0] 1 [1] 1 [41..47) MAC        drive: [0] 1 [1] 1
 */
package bmc;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plays one node's BMC from a state (see stubs/*.properties). The state is read live, so a test may change a
 * value between requests; what the plug-in sets (policies, reporting periods, CUPS configuration, PTU
 * launches, statistics) is kept here, not written into the state.
 */
public class BmcStandIn {
	private static final int IANA = 0x000157;

	/** A completion code other than 00, thrown while building a reply. */
	private static class Cc extends RuntimeException {
		final int code;

		Cc(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private final Properties state;
	private final Map<Integer, byte[]> requests = new HashMap<>(); // netFn<<8|cmd -> data of the last request
	private final Map<Integer, int[]> policies = new HashMap<>(); // policy id -> domain, limit W, correction ms
	private final Map<Integer, Integer> periods = new HashMap<>(); // domain -> statistics reporting period s
	private final Map<String, long[]> stats = new HashMap<>(); // statistic -> min, max, sum, reads since the last reset
	private int reservation, launches;
	private boolean cupsConfigured;
	private DatagramSocket socket;
	private Thread receiver;
	private HttpServer http;

	public BmcStandIn(Properties state) {
		this.state = state;
	}

	/** Binds IPMI on UDP address:623 and, when redfish=true, Redfish on HTTP address:80. */
	public void start() throws IOException {
		InetAddress address = InetAddress.getByName(state.getProperty("address", "127.0.0.1"));
		try {
			DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 623));
			socket = udp;
			receiver = new Thread(() -> receive(udp), "bmc-ipmi");
			receiver.setDaemon(true);
			receiver.start();
			if (Boolean.parseBoolean(state.getProperty("redfish"))) {
				http = HttpServer.create(new InetSocketAddress(address, 80), 0);
				http.createContext("/", this::redfish);
				http.start();
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/** Unbinds both ports; another instance may bind them as soon as this returns. */
	public void close() {
		if (socket != null) {
			socket.close();
			try {
				receiver.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (http != null) {
			http.stop(0);
		}
		socket = null;
		receiver = null;
		http = null;
	}

	/** The data bytes of the last request received with that NetFn and command, or null. */
	public synchronized byte[] lastRequest(int netFn, int cmd) {
		byte[] data = requests.get(netFn << 8 | cmd);
		return data == null ? null : data.clone();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 1) {
			System.err.println("usage: BmcStandIn <state.properties>");
			System.exit(2);
		}
		Properties state = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			state.load(in);
		}
		BmcStandIn bmc = new BmcStandIn(state);
		bmc.start();
		String address = state.getProperty("address", "127.0.0.1");
		System.out.println("BMC stand-in for " + args[0] + " listening on " + address + ":623/udp (IPMI)"
				+ (bmc.http != null ? " and " + address + ":80/tcp (Redfish)" : ""));
		Thread.currentThread().join();
	}

	// ---- IPMI over UDP

	private void receive(DatagramSocket udp) {
		byte[] buffer = new byte[1024];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()));
				if (reply != null) {
					udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed, or the reply could not be sent
			} catch (RuntimeException e) {
				e.printStackTrace(); // a state value that does not parse; the request goes unanswered
			}
		}
	}

	/** The response datagram to a request datagram, or null for a malformed one. */
	private synchronized byte[] answer(byte[] m) {
		int n = m.length;
		if (n < 7 || sum(m, 0, 3) != 0 || sum(m, 3, n) != 0) {
			return null;
		}
		int netFn = (m[1] & 0xFF) >> 2, cc = 0;
		byte[] data = Arrays.copyOfRange(m, 6, n - 1), reply;
		requests.put(netFn << 8 | m[5] & 0xFF, data);
		try {
			reply = handle(netFn, m[5] & 0xFF, data);
		} catch (Cc e) {
			cc = e.code;
			reply = bytes();
		} catch (IndexOutOfBoundsException e) {
			cc = 0xC7;
			reply = bytes();
		}
		if (netFn == 0x2E) {
			reply = cat(le(IANA, 3), reply);
		}
		byte[] r = cat(bytes(m[3], (netFn + 1) << 2 | m[4] & 3, 0, m[0], m[4] & 0xFC | m[1] & 3, m[5], cc), reply, bytes(0));
		r[2] = (byte) -sum(r, 0, 2);
		r[r.length - 1] = (byte) -sum(r, 3, r.length - 1);
		return r;
	}

	/** The reply data (after the IANA for NetFn 2E); throws Cc for a completion code. */
	private byte[] handle(int netFn, int cmd, byte[] d) {
		switch (netFn << 8 | cmd) {
		case 0x0601:
			String[] firmware = state.getProperty("firmware", "0.00").split("\\.");
			return cat(bytes(0x20, 0x01, Integer.parseInt(firmware[0]) & 0x7F, Integer.parseInt(firmware[1], 16), 0x02, 0xBF),
					le(prop("manufacturerId", 0) & 0xFFFFF, 3), new byte[6]);
		case 0x0604:
			return bytes(Integer.parseInt(state.getProperty("selfTest", "55").trim(), 16), 0);
		case 0x0659:
			byte[] value = need(state.getProperty(d[1] == 1 ? "biosVersion" : d[1] == 2 ? "systemName" : "-"), 0x80)
					.getBytes(StandardCharsets.US_ASCII);
			return cat(bytes(0x11, 0, 0, value.length), value);
		case 0x0A22:
			reservation = reservation % 0xFFFF + 1;
			return le(reservation, 2);
		case 0x0A23:
			return sdr(d);
		case 0x042D:
			String sensor = need(state.getProperty("sensor." + (d[0] & 0xFF)), 0xCB);
			return bytes(Integer.parseInt(sensor.substring(sensor.lastIndexOf(',') + 1).trim()), 0x40, 0);
		case 0x3C02:
			return inspur(d[0] & 0xFF, d[1] & 0xFF, d[2] & 0xFF);
		case 0x3A27:
			String key = "sugon." + (d[0] & 0xFF) + "." + (d[1] & 0xFF) + "." + (d[2] & 0xFF) + "." + (d[3] & 0xFF);
			return hex(need(state.getProperty(key), 0xCB));
		}
		fail(netFn != 0x2E, 0xC1);
		fail(get(d, 0, 3) != IANA, 0xCC);
		return nodeManager(cmd, d);
	}

	private byte[] nodeManager(int cmd, byte[] d) {
		switch (cmd) {
		case 0xC1:
			return setPolicy(d);
		case 0xC7:
			fail(d[3] != 0, 0xCC);
			stats.clear();
			return bytes();
		case 0xC8:
			return statistics(d[3] & 0xFF, d[4] & 0x0F, d[5] & 0xFF);
		case 0xC9:
			String domain = "domain." + domain(d[3] & 0x0F);
			return cat(bytes(prop("maxSettings", 0)), le(prop(domain + ".maxPower", 0), 2), le(prop(domain + ".minPower", 0), 2),
					le(prop("minCorrectionTime", 0), 4), le(prop("maxCorrectionTime", 0), 4),
					le(prop("minReportingPeriod", 0), 2), le(prop("maxReportingPeriod", 0), 2), bytes(d[3] & 0x0F));
		case 0xCA:
			return bytes(switch (nmVersion()) {
			case "4.0" -> 0x06;
			case "5.0" -> 0x07;
			default -> 0x05;
			}, 0x05, 0, 1, 0);
		case 0xD0:
			int reporting = domain(d[3] & 0x0F), period = get(d, 4, 2);
			fail(period < prop("minReportingPeriod", 0) || period > prop("maxReportingPeriod", 0), 0x85);
			periods.put(reporting, period);
			return bytes();
		case 0x60:
			if (d[3] == 1) {
				System.err.println("BMC stand-in: platform characterization launch #" + ++launches);
			}
			return bytes();
		case 0x64:
			return bytes(cups() ? 1 : 0, 1);
		case 0x65:
			fail(!cups() || !cupsConfigured, 0xD5);
			return cat(le(prop("cups.cpu", 0xFFFF), 2), le(prop("cups.memory", 0xFFFF), 2), le(prop("cups.io", 0xFFFF), 2));
		case 0x66:
			fail(!cups(), 0xD5);
			cupsConfigured = (d[3] & 1) == 1;
			return bytes();
		case 0x4C:
		case 0x4D:
			fail(nmVersion().equals("3.0"), 0xC1);
			return dimms(cmd, d);
		default:
			throw new Cc(0xC1);
		}
	}

	private byte[] setPolicy(byte[] d) {
		int domain = d[3] & 0x0F, id = d[4] & 0xFF, flags = d[5] & 0xFF;
		if ((flags & 0x10) == 0) {
			need(policies.remove(id), 0x80);
			return bytes();
		}
		domain(domain);
		fail(id >= prop("maxSettings", 0), 0x80);
		int limit = get(d, 7, 2), correction = get(d, 9, 4);
		fail(limit < prop("domain." + domain + ".minPower", 0) || limit > prop("domain." + domain + ".maxPower", 0), 0x82);
		fail(correction < prop("minCorrectionTime", 0) || correction > prop("maxCorrectionTime", 0), 0x83);
		policies.put(id, new int[] { domain, limit, correction });
		stats.remove(statistic(0x11, id));
		return bytes();
	}

	private byte[] statistics(int mode, int domain, int policy) {
		domain(domain);
		if (mode == 0x11) {
			domain = need(policies.get(policy), 0x80)[0];
		}
		int current = switch (mode) {
		case 0x01, 0x11 -> power(domain);
		case 0x02 -> prop("inletTemperature", 0);
		case 0x04 -> prop("airflow", 0);
		case 0x05 -> prop("outletTemperature", 0);
		default -> throw new Cc(0xCC);
		};
		long[] s = stats.computeIfAbsent(statistic(mode, mode == 0x11 ? policy : domain), k -> new long[] { current, current, 0, 0 });
		s[0] = Math.min(s[0], current);
		s[1] = Math.max(s[1], current);
		s[2] += current;
		s[3]++;
		return cat(le(current, 2), le(s[0], 2), le(s[1], 2), le(s[2] / s[3], 2), le(System.currentTimeMillis() / 1000, 4),
				le(periods.getOrDefault(domain, prop("reportingPeriod", 0)), 4), bytes(domain | 0x70));
	}

	/** The domain's power from the state, capped by the limits of the policies standing on it. */
	private int power(int domain) {
		int power = prop("domain." + domain + ".power", 0);
		for (int[] policy : policies.values()) {
			if (policy[0] == domain) {
				power = Math.min(power, policy[1]);
			}
		}
		return power;
	}

	/** The key of a statistic: mode and domain, or mode 11 and policy id. */
	private static String statistic(int mode, int domainOrPolicy) {
		return Integer.toHexString(mode) + "." + domainOrPolicy;
	}

	private byte[] dimms(int cmd, byte[] d) {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (String dimm : entries("dimm").values()) {
			int[] f = Arrays.stream(dimm.split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
			if (cmd == 0x4C) {
				list.writeBytes(bytes(f[0], f[1], f[2]));
			} else if (f[0] == (d[3] & 0xFF) && f[1] == (d[4] & 0xFF) && f[2] == (d[5] & 0xFF)) {
				return bytes(f[3]);
			}
		}
		fail(cmd == 0x4D, 0xCB);
		return cat(bytes(list.size() / 3), list.toByteArray());
	}

	private byte[] sdr(byte[] d) {
		fail(reservation == 0 || get(d, 0, 2) != reservation, 0xC5);
		List<Map.Entry<Integer, String>> sensors = new ArrayList<>(entries("sensor").entrySet());
		int id = get(d, 2, 2);
		fail(id >= sensors.size(), 0xCB);
		String entry = sensors.get(id).getValue();
		byte[] name = entry.substring(0, Math.max(entry.lastIndexOf(','), 0)).trim().getBytes(StandardCharsets.US_ASCII);
		name = Arrays.copyOf(name, Math.min(name.length, 16));
		byte[] record = new byte[48 + name.length];
		record[0] = (byte) id;
		record[1] = (byte) (id >> 8);
		record[2] = 0x51;
		record[3] = 0x01;
		record[4] = (byte) (record.length - 5);
		record[5] = 0x20;
		record[7] = (byte) (int) sensors.get(id).getKey();
		record[24] = 1;
		record[47] = (byte) (0xC0 | name.length);
		System.arraycopy(name, 0, record, 48, name.length);
		return cat(le(id + 1 < sensors.size() ? id + 1 : 0xFFFF, 2), record);
	}

	private byte[] inspur(int component, int start, int end) {
		fail(!List.of(1, 2, 3, 6).contains(component), 0xCB);
		SortedMap<Integer, String> records = entries("inspur." + component);
		if (start == 0xFF && end == 0xFF) {
			return bytes(records.size());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes(component, start, end));
		records.forEach((index, record) -> {
			if (index >= start && index <= end) {
				out.writeBytes(hex(record));
			}
		});
		return out.toByteArray();
	}

	// ---- Redfish over HTTP

	private void redfish(HttpExchange exchange) throws IOException {
		JSONObject body;
		synchronized (this) {
			body = switch (exchange.getRequestURI().getPath()) {
			case "/redfish/v1/" -> new JSONObject().put("RedfishVersion", "1.6.0");
			case "/redfish/v1/Systems/1" -> system();
			default -> null;
			};
		}
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject system() {
		JSONObject system = new JSONObject();
		for (String key : List.of("Manufacturer", "Model", "SerialNumber", "BiosVersion")) {
			system.put(key, state.getProperty("redfish." + key)); // null leaves the key out
		}
		return system.put("ProcessorSummary", new JSONObject().put("Count", number("redfish.ProcessorCount"))
				.put("Model", state.getProperty("redfish.ProcessorModel")))
				.put("MemorySummary", new JSONObject().put("TotalSystemMemoryGiB", number("redfish.TotalSystemMemoryGiB")))
				.put("Status", new JSONObject().put("Health", state.getProperty("redfish.Health")));
	}

	private Object number(String key) {
		String value = state.getProperty(key);
		return value == null ? null : JSONObject.stringToValue(value.trim());
	}

	// ---- helpers

	private int prop(String key, int def) {
		String value = state.getProperty(key);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	private String nmVersion() {
		return state.getProperty("nmVersion", "3.0").trim();
	}

	private boolean cups() {
		return Boolean.parseBoolean(state.getProperty("cups", "false").trim());
	}

	/** Checks that the domain is in the state (domain.N.power); else CC 81. */
	private int domain(int domain) {
		fail(!state.containsKey("domain." + domain + ".power"), 0x81);
		return domain;
	}

	/** index -> value of the keys prefix.index, in ascending index order. */
	private SortedMap<Integer, String> entries(String prefix) {
		SortedMap<Integer, String> entries = new TreeMap<>();
		for (String key : state.stringPropertyNames()) {
			String index = key.substring(Math.min(key.length(), prefix.length() + 1));
			if (key.startsWith(prefix + ".") && index.matches("\\d+")) {
				entries.put(Integer.parseInt(index), state.getProperty(key).trim());
			}
		}
		return entries;
	}

	/** Answers the completion code cc when the condition holds. */
	private static void fail(boolean condition, int cc) {
		if (condition) {
			throw new Cc(cc);
		}
	}

	/** The value, or the completion code cc when it is null. */
	private static <T> T need(T value, int cc) {
		fail(value == null, cc);
		return value;
	}

	private static byte[] hex(String record) {
		return HexFormat.of().parseHex(record.trim());
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** value as n bytes, LSB first. */
	private static byte[] le(long value, int n) {
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) (value >> 8 * i);
		}
		return bytes;
	}

	/** The n-byte LSB-first integer at d[at]; reading past the end answers CC C7. */
	private static int get(byte[] d, int at, int n) {
		int value = 0;
		for (int i = n - 1; i >= 0; i--) {
			value = value << 8 | d[at + i] & 0xFF;
		}
		return value;
	}

	private static int sum(byte[] m, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += m[i];
		}
		return sum & 0xFF;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
