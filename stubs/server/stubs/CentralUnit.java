/*
 * Stand-in for the home-automation central unit (a device, which cannot be had here).
 * A UDP server on loopback (127.0.0.2:6653) that answers the requests the app sends, as
 * ../shared/notes/central-unit.md describes them, from the state it keeps: a memory map
 * (zones, module counts, security states, scenes, camera alert settings), the live value
 * of each zone's modules, the sync counters, the security PIN and the cameras.
 * It is seeded with a small installation and announces itself to the app like the unit.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CentralUnit {

	public static final String ADDRESS = "127.0.0.2";
	public static final int PORT = 6653;
	public static final String PIN = "1234";
	public static final String FIRMWARE = "3.6";

	// Memory map, as the app addresses it
	public static final int ZONES = 9, HEAT = 129, LIGHT = 249, BLIND = 369, LOAD_ZONES = 489, LOADS = 609;
	public static final int SECURITY = 609, SENSOR_SCENES = 1929, GENERAL_SCENES = 2889, OPS38 = 3849;

	public final int[] mem = new int[4400];
	public int syncId = 7;
	public final int[] progSync = new int[4]; // heating, lights, blinds, loads
	public int idA = 12, idB = 34, idu = 0x030201;
	public int heatingPower = 460; // tens of watts: 4600 W
	public static final int BUTTONS = 4;
	private int lastAssociation = 0;
	/** Button actions by "type#zone#module": "<id>,<letter>,<buttons>,<command>,<delay>..." */
	public final Map<String, String> associations = new HashMap<String, String>();
	/** Last octet and zone of each camera, on 127.0.0.octet:5000+octet */
	public final List<int[]> cameras = new ArrayList<int[]>();
	/** Live values by "type#zone": heating set point, percentage, load 1 on / 2 off */
	public final Map<String, Integer> values = new HashMap<String, Integer>();
	/** Modules that do not answer, as "type#zone" */
	public final Set<String> unplugged = new HashSet<String>();
	/** Weekly programs by "type#zone": 7 days of 6 blocks (command, start h, m, end h, m), and whether each runs */
	public final Map<String, int[][]> programs = new HashMap<String, int[][]>();
	public final Set<String> programsOn = new HashSet<String>();
	public final List<String> received = new ArrayList<String>();

	private DatagramSocket socket;
	private Thread thread;
	private volatile boolean running;

	public CentralUnit() {
		int[] zones = {1, 2, 3};
		int[] heat = {1, 1, 0}, light = {2, 1, 0}, blind = {0, 1, 2};
		for (int s = 0; s < zones.length; s++) {
			mem[ZONES + s] = zones[s];
			mem[HEAT + s] = heat[s];
			mem[LIGHT + s] = light[s];
			mem[BLIND + s] = blind[s];
		}
		mem[LOAD_ZONES] = 1; mem[LOADS] = 1;
		mem[LOAD_ZONES + 1] = 2; mem[LOADS + 1] = 2;
		mem[SECURITY + 120] = 1;        // presence sensor in zone 1, disarmed
		mem[SECURITY + 240 + 1] = 2;    // flooding sensor in zone 2, armed
		// General scene 1: lights of zone 1 at 100 %, blinds of zone 3 at 50 %
		mem[GENERAL_SCENES + 48] = 1; mem[GENERAL_SCENES + 50] = 1;
		mem[GENERAL_SCENES + 72] = 3; mem[GENERAL_SCENES + 74] = 10;
		mem[4385] = 3; mem[4386] = 30; mem[4387] = 0; mem[4388] = 50; mem[4389] = 21;
		cameras.add(new int[]{3, 1});
		values.put("199#1", 21); values.put("199#2", 0);
	}

	public void start(boolean announce) throws IOException {
		running = true;
		if (!announce) {
			socket = new DatagramSocket(new InetSocketAddress(ADDRESS, PORT));
		}
		thread = new Thread() {
			public void run() {
				try {
					if (socket == null) announceAndBind();
					serve();
				} catch (Exception e) {
					if (running) e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		if (socket != null) socket.close();
		try {
			thread.join(2000);
		} catch (InterruptedException ignored) {}
	}

	/** Waits for the app's listener on *:6653, says who it is, then takes 127.0.0.2:6653 once the app lets it go. */
	private void announceAndBind() throws Exception {
		while (running && !portInUse(PORT)) Thread.sleep(50);
		byte[] hello = ("NEXHO," + idA + "," + idB + "/").getBytes();
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(ADDRESS, 0));
		s.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), PORT));
		s.close();
		while (running && socket == null) {
			try {
				socket = new DatagramSocket(new InetSocketAddress(ADDRESS, PORT));
			} catch (SocketException e) {
				Thread.sleep(50);
			}
		}
	}

	/** Whether a UDP port is bound on this host */
	static boolean portInUse(int udpPort) throws IOException {
		String port = String.format(":%04X ", udpPort);
		for (String f : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
			if (Files.exists(Paths.get(f)) && new String(Files.readAllBytes(Paths.get(f))).contains(port)) return true;
		}
		return false;
	}

	private void serve() throws IOException {
		byte[] buf = new byte[2048];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			String req = new String(p.getData(), 0, p.getLength());
			String resp;
			synchronized (this) {
				received.add(req);
				resp = answer(req.endsWith("/") ? req.substring(0, req.length() - 1) : req);
			}
			if (resp == null) continue;
			byte[] out = (resp + "/").getBytes();
			socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
		}
	}

	public synchronized String answer(String req) {
		if (req.startsWith("OPS")) return ops(Integer.parseInt(req.substring(3)));
		if (req.equals("OPF")) return "OK," + FIRMWARE + "," + idA + "-" + idB + "," + idu;
		if (req.equals("OPIP")) return ADDRESS;
		if (req.startsWith("OPMR")) return "OPOK," + mem[Integer.parseInt(req.substring(4))];
		if (req.startsWith("OPMW")) {
			int[] a = ints(req.substring(4));
			mem[a[0]] = a[1];
			if ((a[0] >= ZONES && a[0] < SECURITY + 120) || (a[0] >= 4385 && a[0] <= 4387)) syncId++;
			return "OPOK";
		}
		if (req.startsWith("OPW")) {
			int[] a = ints(req.substring(3));
			for (int p = a[0]; p < a[1]; p++) mem[p] = (a.length > 2) ? a[2 + p - a[0]] : 0;
			if (a[0] >= SENSOR_SCENES && a[0] < OPS38) syncId++;
			return "OPOK";
		}
		if (req.startsWith("OPE")) return runScene(Integer.parseInt(req.substring(3)));
		if (req.startsWith("OPKT")) return req.substring(4).replace(",", "").equals(PIN) ? "OPOK" : "OPER";
		if (req.equals("OPMPR")) return "OK," + (heatingPower > 0 ? 1 : 0) + ",0," + heatingPower + ",0";
		if (req.startsWith("OPMPW")) {
			heatingPower = Integer.parseInt(req.substring(5));
			syncId++;
			return "OPOK";
		}
		if (req.startsWith("OPZA")) {
			// Start: the unit waits for a button of the module; end: the buttons' actions
			int[] a = ints(req.substring(4).replaceAll(",[A-Z],", ",0,"));
			if (a[3] == 1) return "OPOK," + (++lastAssociation) + "," + a[0] + "," + a[1] + "," + a[2] + "," + (a[0] == 203 ? "K" : "A") + "," + BUTTONS;
			associations.put(a[0] + "#" + a[1] + "#" + a[2], req.split(",", 5)[4]);
			return "OPOK";
		}
		if (req.startsWith("OPZI")) {
			int[] a = ints(req.substring(4));
			int pos = countPosition(a[0], a[1]);
			if (pos < 0) return "OPER";
			mem[pos] = Math.max(mem[pos], a[2]);
			syncId++;
			return "OPOK";
		}
		if (req.startsWith("D#") || req.startsWith("R#")) return module(req);
		return "OPER";
	}

	private String ops(int n) {
		StringBuilder sb = new StringBuilder("OPOK,OPS" + n);
		int nz = count(ZONES), nl = count(LOAD_ZONES);
		if (n == 1) {
			return sb + "," + syncId + "," + progSync[0] + "," + progSync[1] + "," + progSync[2] + "," + progSync[3]
					+ "," + idA + "," + idB + "," + (idu & 255) + "," + (idu >> 8 & 255) + "," + (idu >> 16 & 255);
		}
		int from = 0, len = 0;
		if (n == 2) { from = ZONES; len = nz; }
		else if (n <= 5) { from = ZONES + 120 * (n - 2); len = nz; }
		else if (n == 6) { from = LOAD_ZONES; len = nl; }
		else if (n == 7) { from = LOADS; len = nl; }
		else if (n <= 17) { from = SECURITY + 120 * (n - 7); len = nz; }
		else if (n <= 27) { from = SENSOR_SCENES + 96 * (n - 18); len = 96; }
		else if (n <= 37) { from = GENERAL_SCENES + 96 * (n - 28); len = 96; }
		else if (n == 38) { from = OPS38; len = 50; }
		else if (n == 39 || n == 41) {
			for (int[] c : cameras) sb.append(',').append(c[n == 39 ? 0 : 1]);
		}
		for (int i = 0; i < len; i++) sb.append(',').append(mem[from + i]);
		return sb.toString();
	}

	private int count(int from) {
		int n = 0;
		while (n < 120 && mem[from + n] != 0) n++;
		return n;
	}

	private int slot(int from, int zone) {
		for (int s = 0; s < 120; s++) if (mem[from + s] == zone) return s;
		return -1;
	}

	/** Memory position of the module count of a zone for a module type */
	private int countPosition(int type, int zone) {
		if (type == 200) {
			int s = slot(LOAD_ZONES, zone);
			return s < 0 ? -1 : LOADS + s;
		}
		int s = slot(ZONES, zone);
		if (s < 0) return -1;
		return (type == 199 ? HEAT : type == 201 ? LIGHT : BLIND) + s;
	}

	public int modules(int type, int zone) {
		int pos = countPosition(type, zone);
		return pos < 0 ? 0 : mem[pos];
	}

	private String runScene(int g) {
		int base = GENERAL_SCENES + 96 * (g - 1);
		boolean any = false;
		for (int i = 0; i < 32; i++) {
			int zone = mem[base + 3 * i];
			if (zone == 0) continue;
			int type = i < 8 ? 199 : i < 16 ? 200 : i < 24 ? 201 : 202;
			apply(type, zone, mem[base + 3 * i + 2]);
			any = true;
		}
		return any ? "OPOK" : "OPER";
	}

	private String module(String req) {
		String[] f = req.substring(0, req.indexOf('*')).split("#");
		String cmd = req.substring(req.indexOf('*') + 1);
		boolean typed = f.length == 6;
		int type = typed ? Integer.parseInt(f[1]) : 199;
		int zone = Integer.parseInt(f[typed ? 2 : 1]);
		String key = type + "#" + zone;
		if (modules(type, zone) == 0 || unplugged.contains(key)) return "ER,1";
		if (cmd.startsWith("?E")) return "OK,39";
		if (cmd.equals("?F")) return "OK";
		if (cmd.equals("?T")) return "OK," + (19 + zone) + "," + value(key);
		if (cmd.equals("?N")) return "OK," + value(key);
		if (cmd.startsWith("P#")) return writeProgram(type, key, ints(cmd.substring(2).replace('#', ',')));
		if (cmd.equals("ON")) programsOn.add(key);
		if (cmd.equals("OFF")) programsOn.remove(key);
		if (cmd.equals("ON") || cmd.equals("OFF")) return "OK";
		if (cmd.startsWith("OD")) {
			StringBuilder sb = new StringBuilder("OK");
			for (int v : program(type, key)[Integer.parseInt(cmd.substring(2))]) sb.append(',').append(v);
			return sb.append(",0,0,0,").append(programsOn.contains(key) ? 1 : 0).toString();
		}
		if (cmd.startsWith("T") || cmd.startsWith("Q#") || cmd.startsWith("L#") || cmd.startsWith("M#")) {
			apply(type, zone, Integer.parseInt(cmd.substring(cmd.startsWith("T") ? 1 : 2)));
			return "OK";
		}
		return "ER,1";
	}

	private int[][] program(int type, String key) {
		int[][] days = programs.get(key);
		if (days == null) {
			days = new int[7][];
			for (int d = 0; d < 7; d++) {
				days[d] = new int[30];
				for (int b = 0; b < 6; b++) System.arraycopy(new int[]{type == 199 ? 5 : 253, 24, 60, 24, 60}, 0, days[d], 5 * b, 5);
			}
			programs.put(key, days);
		}
		return days;
	}

	/** "P#<days mask>" and six blocks, for each day in the mask; the type's program sync moves on */
	private String writeProgram(int type, String key, int[] p) {
		int[][] days = program(type, key);
		for (int d = 0; d < 7; d++) {
			if ((p[0] & (1 << d)) != 0) System.arraycopy(p, 1, days[d], 0, 30);
		}
		progSync[type == 199 ? 0 : type == 201 ? 1 : type == 202 ? 2 : 3]++;
		return "OK";
	}

	private int value(String key) {
		Integer v = values.get(key);
		return v == null ? 0 : v;
	}

	/** An order: degrees for heating, 1 on / 2 off for loads, a percentage code for lights and blinds */
	private void apply(int type, int zone, int v) {
		if (type == 201 || type == 202) v = (v == 1 || v == 15) ? 100 : (v >= 6 && v <= 14) ? (v - 5) * 10 : 0;
		values.put(type + "#" + zone, v);
	}

	private static int[] ints(String csv) {
		String[] s = csv.split(",");
		int[] a = new int[s.length];
		for (int i = 0; i < s.length; i++) a[i] = Integer.parseInt(s[i].trim());
		return a;
	}
}
