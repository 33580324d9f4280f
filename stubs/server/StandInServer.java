/*
 * STAND-IN for the home-automation server and its MyHS sign-in service (not the real product).
 * The real server commands other machines; this plain program lets the Android client run against
 * it: it speaks the client's protocol, checks the login, deploys its design folder, keeps devices,
 * events, music, thermostats, energy and cameras in the plain data files of its data folder, applies
 * commands to that state and pushes the changes. Run: java stubs/server/StandInServer.java [options]
 *
 * Frames end with char 2. The client sends TYPE|txid|CMD|params (TYPE is CONNECT, COMMAND or
 * DISCONNECT); the server answers txid|result. Lists in results: rows joined by U+0004, the fields of
 * a row joined by U+0003; "" is an empty list. Every command the client sends:
 *
 *   CONNECT|txid|CONNECT|Android:<client name>:2:0.0:7          -> OK
 *   CONNECT|txid|AUTHENTICATE|user:pass:license:clientVersion   -> OK (MyHS tunnel login; checks user/pass)
 *   COMMAND|txid|VERSIONS|                                      -> 3.0.0.30|<plug-in name>
 *   COMMAND|txid|AUTHENTICATEENC|<aes user>::<aes pass>         -> OK, or an error text; after OK the design
 *                                                                 is deployed (SENDFILE..., LOADCONFIG)
 *   COMMAND|txid|NULL|                                          -> OK (keep-alive)
 *   DISCONNECT|txid|DISCONNECT|                                 -> (none) the server closes the link
 *   COMMAND|txid|GETDEVICES|        -> rows ref,name,location,location2,value,status,imagefile,devType,misc,canDim(1/0)
 *   COMMAND|txid|GETCONTROLS|       -> rows ref,label,controlValue,controlData,controlType,controlUse,pairType
 *   COMMAND|txid|CONTROLDEVICE|ref|controlData|controlValue|controlType|label  -> OK; pushes DEVICECHANGE
 *   COMMAND|txid|SETDEVICEVALUE|ref|value                      -> OK; pushes DEVICECHANGE
 *   COMMAND|txid|CAPICONTROL|ref|cmd|value  (cmd "dimab")     -> OK; pushes DEVICECHANGE
 *   COMMAND|txid|GETEVENTS|         -> rows ref,group,name
 *   COMMAND|txid|TRIGGEREVENT|ref|name                         -> OK (printed)
 *   COMMAND|txid|RUNSCRIPT|script|proc|params                  -> OK (printed; params joined by U+0004, U+0007)
 *   COMMAND|txid|VOICECOMMAND|phrase                           -> OK (printed)
 *   COMMAND|txid|GETTHERMOSTATS|    -> rows, one per sensor: plug,thermNumber,thermName,thermLocation,
 *                                      sensNumber,currentTemp,heatSet,coolSet,setMode,opMode,opStatus,fan,fanSet,holdSet
 *   COMMAND|txid|THERMOSTATCOMMAND|plug|therm|sensor|heat|cool|mode|fan|hold  ("-1" = unchanged,
 *                                      numbers may be "72.0")  -> OK; pushes THERMOSTATCHANGE
 *   COMMAND|txid|GETCAMERAS|        -> rows camID,name
 *   COMMAND|txid|GETCAMERAIMAGE|camID                          -> Base64 of the camera's PNG, "" if none
 *   COMMAND|txid|GETENERGY|         -> rows key,refRoot,name,location,location2
 *   COMMAND|txid|GETENERGYGRAPHS|   -> rows name,value
 *   COMMAND|txid|GETENERGYGRAPH|value                          -> Base64 of the graph's PNG, "" if none
 *   COMMAND|txid|GETPLAYERS|        -> rows plug,apiNum,name
 *   COMMAND|txid|GETMUSICSTATUS|plug|api -> one row state,volume,position,track,album,artist,artFile,
 *                                           mute(1/0),shuffle,repeat,trackLength
 *   COMMAND|txid|MUSICCOMMAND|plug|api|cmd|parm                -> OK; pushes MUSICCHANGE
 *   COMMAND|txid|PLAYMUSIC|plug|api|artist|album|playlist|genre|track|p8|p9|startTrack -> OK; pushes MUSICCHANGE
 *   COMMAND|txid|ADDTOPLAYLIST|plug|api|artist|album|track     -> OK; pushes MUSICCHANGE
 *   COMMAND|txid|GETCURRENTPLAYLIST|plug|api                   -> rows track,artist,album
 *   COMMAND|txid|GETGENRES|plug|api                            -> names
 *   COMMAND|txid|GETARTISTS|plug|api|p3|genre                  -> names
 *   COMMAND|txid|GETALBUMS|plug|api|artist|genre               -> names
 *   COMMAND|txid|GETTRACKS|plug|api|artist|album|genre         -> names
 *   COMMAND|txid|GETPLAYLISTS|plug|api                         -> names
 *   COMMAND|txid|GETPLAYLISTTRACKS|plug|api|playlist           -> names
 *   ("" for an empty field means "any"; names are plain strings, each may be name U+001F value.)
 *
 * What the server pushes (no txid):
 *   DEVICECHANGE|ref|name|value|imagefile|status
 *   THERMOSTATCHANGE|<the GETTHERMOSTATS rows>
 *   MUSICCHANGE|plug|api|1
 *   SENDFILE|create|0|<file>|<Base64 chunk>, SENDFILE|append|<n>|<file>|<Base64 chunk>, SENDFILE|commit|<n>|<file>|
 *   LOADCONFIG|design|<design file>
 *   BROADCAST|text|mm:ss, CLIENTACTION|action|actString|controlID, PLAYWAV|<Base64 wav>, PLAYMP3|<file>,
 *   RSSDATACHANGE|url U+0003 table U+0003 item U+0003 value        (typed on standard input, see below)
 *
 * HTTP (MyHS sign-in and the RSS feed), port 8088 unless told otherwise:
 *   GET /getsystems?user=&pass=  -> {"systems":[{friendly_name,hswanip,detected_wan_ip,hslocalip,tunnelip,license}]}
 *   GET /rss                     -> the RSS feed of the data folder
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	static final String ROW = "\u0004", COL = "\u0003", RSS_URL = "http://[SERVERIP]:8088/rss";
	static final String[] STATES = {"", "Playing", "Stopped", "Paused"};
	static int port = 10200, httpPort = 8088, systems = 1;
	static boolean tunnel;
	static String host = "127.0.0.1", rss = "";
	static File data = new File("stubs/server/data");
	static final Map<String, String> settings = new HashMap<>(), users = new HashMap<>();
	static final Map<Integer, Device> devices = new TreeMap<>();
	static final List<String[]> events = new ArrayList<>(), tracks = new ArrayList<>(), therms = new ArrayList<>(),
			meters = new ArrayList<>(), graphs = new ArrayList<>(), cameras = new ArrayList<>();
	static final Map<String, List<String>> playlists = new LinkedHashMap<>();
	static final List<Player> players = new ArrayList<>();
	static final List<Client> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		if (start(args))
			console();
	}

	/** Loads the data folder and starts the TCP and HTTP listeners (port 0: any free port; the fields get the real ones). */
	static boolean start(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[++i]);
				case "--http-port" -> httpPort = Integer.parseInt(args[++i]);
				case "--data" -> data = new File(args[++i]);
				case "--systems" -> systems = Integer.parseInt(args[++i]);
				case "--host" -> host = args[++i];
				case "--tunnel" -> tunnel = true;
				default -> {
					System.out.println("options: [--port 10200] [--http-port 8088] [--data dir] [--systems N] [--tunnel] [--host 127.0.0.1]");
					return false;
				}
			}
		}
		load();
		startHttp();
		ServerSocket ss = new ServerSocket(port);
		port = ss.getLocalPort();
		log("listening on TCP " + port + ", HTTP " + httpPort + ", data " + data.getPath());
		new Thread(() -> {
			try {
				while (true)
					new Thread(new Client(ss.accept())).start();
			} catch (IOException e) {
				log("accept: " + e.getMessage());
			}
		}).start();
		return true;
	}

	// ---- data files ----

	static List<String[]> rows(String file) throws IOException {
		List<String[]> r = new ArrayList<>();
		for (String l : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
			if (!l.isBlank() && !l.startsWith("#"))
				r.add(l.split("\\|", -1));
		return r;
	}

	static void load() throws IOException {
		for (String l : Files.readAllLines(new File(data, "settings.txt").toPath()))
			if (l.contains("=") && !l.startsWith("#"))
				settings.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
		for (String[] r : rows("users.txt"))
			users.put(r[0], r[1]);
		for (String[] r : rows("devices.txt")) {
			if (r[0].equals("device"))
				devices.put(Integer.parseInt(r[1]), new Device(r));
			else
				devices.get(Integer.parseInt(r[1])).controls.add(Arrays.copyOfRange(r, 2, 8));
		}
		events.addAll(rows("events.txt"));
		for (String[] r : rows("music.txt")) {
			switch (r[0]) {
				case "player" -> players.add(new Player(r[1], Integer.parseInt(r[2]), r[3]));
				case "track" -> tracks.add(Arrays.copyOfRange(r, 1, r.length));
				case "playlist" -> playlists.put(r[1], Arrays.asList(r[2].split(";")));
			}
		}
		for (Player p : players)
			if (!playlists.isEmpty())
				p.queue.addAll(find("", "", "", playlists.values().iterator().next()));
		therms.addAll(rows("thermostats.txt"));
		for (String[] r : rows("energy.txt"))
			(r[0].equals("meter") ? meters : graphs).add(Arrays.copyOfRange(r, 1, r.length));
		cameras.addAll(rows("cameras.txt"));
		rss = Files.readString(new File(data, "rss.xml").toPath());
		log("loaded " + devices.size() + " devices, " + events.size() + " events, " + tracks.size() + " tracks, "
				+ therms.size() + " thermostat sensors, " + meters.size() + " meters, " + cameras.size() + " cameras");
	}

	static class Device {
		int ref;
		String name, location, location2, devType, misc, unit, imageOff, imageOn;
		double value;
		boolean canDim;
		List<String[]> controls = new ArrayList<>(); // label, value, data, type, use, pairType

		Device(String[] r) {
			ref = Integer.parseInt(r[1]);
			name = r[2];
			location = r[3];
			location2 = r[4];
			value = num(r[5]);
			devType = r[6];
			misc = r[7];
			canDim = r[8].equals("1");
			unit = r[9];
			imageOff = r[10];
			imageOn = r[11];
		}

		String status() {
			for (String[] c : controls)
				if (c[5].equals("1") && num(c[1]) == value)
					return c[0];
			return canDim ? "Dim " + fmt(value) + "%" : fmt(value) + unit;
		}

		String image() {
			return value == 0 ? imageOff : imageOn;
		}

		String row() {
			return String.join(COL, "" + ref, name, location, location2, fmt(value), status(), image(), devType, misc, canDim ? "1" : "0");
		}
	}

	static class Player {
		String plug, name;
		int api, state = 2, volume = 50, base, cur, mute, shuffle, repeat;
		long since;
		List<String[]> queue = new ArrayList<>();

		Player(String plug, int api, String name) {
			this.plug = plug;
			this.api = api;
			this.name = name;
		}

		String[] track() {
			return queue.isEmpty() ? new String[] {"", "", "", "", "0", ""} : queue.get(cur);
		}

		int position() {
			int p = state == 1 ? base + (int) ((System.currentTimeMillis() - since) / 1000) : base;
			return Math.min(p, (int) num(track()[4]));
		}

		void seek(int pos, int newState) {
			base = pos;
			since = System.currentTimeMillis();
			state = queue.isEmpty() ? 2 : newState;
		}

		String status() {
			String[] t = track();
			return String.join(COL, "" + state, "" + volume, "" + position(), t[0], t[2], t[1], t[5], "" + mute, "" + shuffle, "" + repeat, t[4]);
		}

		synchronized void command(int cmd, String parm) {
			int n = queue.size(), v = (int) num(parm);
			switch (cmd) {
				case 1 -> seek(state == 2 ? 0 : position(), 1);
				case 2 -> seek(0, 2);
				case 3 -> seek(position(), state == 3 ? 1 : state);
				case 4 -> seek(position(), state == 1 ? 3 : state);
				case 5, 6 -> {
					cur = n == 0 ? 0 : (cur + (cmd == 5 ? 1 : n - 1)) % n;
					seek(0, state);
				}
				case 7 -> volume = Math.min(100, volume + 5);
				case 8 -> volume = Math.max(0, volume - 5);
				case 9, 10 -> mute = cmd == 9 ? 1 : 0;
				case 11 -> shuffle = v;
				case 12 -> repeat = v;
				case 16 -> volume = Math.max(0, Math.min(100, v));
				case 17 -> {
					for (int i = 0; i < n; i++)
						if (queue.get(i)[0].equalsIgnoreCase(parm))
							cur = i;
					seek(0, 1);
				}
				case 18 -> seek(v, state);
			}
			log("MUSIC " + plug + " " + api + ": command " + cmd + (parm.isEmpty() ? "" : " " + parm) + " -> " + STATES[state] + " "
					+ track()[0] + " vol " + volume);
			push("MUSICCHANGE|" + plug + "|" + api + "|1");
		}
	}

	// ---- helpers ----

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim().replace(",", "."));
		} catch (Exception e) {
			return 0;
		}
	}

	static String fmt(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	static String b64(String file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(data, file).toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	static boolean any(String filter, String value) {
		return filter == null || filter.isEmpty() || filter.equals("_") || filter.equalsIgnoreCase(value);
	}

	/** Tracks of the library matching artist, album and genre ("" = any), optionally only the titles listed. */
	static List<String[]> find(String artist, String album, String genre, List<String> titles) {
		List<String[]> r = new ArrayList<>();
		if (titles != null) {
			for (String t : titles)
				tracks.stream().filter(x -> x[0].equalsIgnoreCase(t)).findFirst().ifPresent(r::add);
			return r;
		}
		for (String[] t : tracks)
			if (any(artist, t[1]) && any(album, t[2]) && any(genre, t[3]))
				r.add(t);
		return r;
	}

	static String names(List<String[]> list, int field) {
		return list.stream().map(t -> t[field]).distinct().sorted().collect(Collectors.joining(ROW));
	}

	static String rowsOf(List<String[]> list, int... fields) {
		return list.stream().map(r -> Arrays.stream(fields).mapToObj(i -> r[i]).collect(Collectors.joining(COL))).collect(Collectors.joining(ROW));
	}

	static Player player(String plug, String api) {
		for (Player p : players)
			if (p.plug.equalsIgnoreCase(plug) && p.api == (int) num(api))
				return p;
		return null;
	}

	static void push(String frame) {
		for (Client c : clients)
			if (c.loggedIn)
				c.send(frame);
	}

	static synchronized void setDevice(int ref, double value) {
		Device d = devices.get(ref);
		if (d == null) {
			log("no device " + ref);
			return;
		}
		d.value = value;
		log("DEVICE " + ref + " " + d.name + " = " + fmt(value) + " (" + d.status() + ")");
		push("DEVICECHANGE|" + ref + "|" + d.name + "|" + fmt(value) + "|" + d.image() + "|" + d.status());
	}

	static String thermRows() {
		return therms.stream().map(r -> String.join(COL, r)).collect(Collectors.joining(ROW));
	}

	/** THERMOSTATCOMMAND plug|therm|sensor|heat|cool|mode|fan|hold, "-1" leaves a value as it is. */
	static synchronized String thermostat(String[] a) {
		for (String[] r : therms) {
			if (!r[0].equalsIgnoreCase(a[0]) || num(r[1]) != num(a[1]) || num(r[4]) != num(a[2]))
				continue;
			int[] to = {6, 7, 8, 12, 13};
			for (int i = 0; i < 5 && i + 3 < a.length; i++)
				if (num(a[i + 3]) != -1)
					r[to[i]] = fmt(num(a[i + 3]));
			r[9] = r[8];
			double t = num(r[5]);
			int mode = (int) num(r[8]);
			r[10] = (mode == 1 || mode == 3) && t < num(r[6]) ? "1" : (mode == 2 || mode == 3) && t > num(r[7]) ? "2" : "0";
			r[11] = !r[10].equals("0") || r[12].equals("1") ? "1" : "0";
			log("THERMOSTAT " + r[2] + ": heat " + r[6] + " cool " + r[7] + " mode " + r[8] + " op " + r[10] + " fan " + r[12] + " hold " + r[13]);
			push("THERMOSTATCHANGE|" + thermRows());
			return "OK";
		}
		return "ERROR no such thermostat";
	}

	static String decrypt(String s) throws Exception {
		byte[] b = Base64.getMimeDecoder().decode(s);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("HSTouchLoginKey1".getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(b, 0, 16));
		return new String(c.doFinal(b, 16, b.length - 16), StandardCharsets.UTF_8);
	}

	// ---- TCP clients ----

	static class Client implements Runnable {
		final Socket s;
		final String who;
		OutputStream out;
		boolean loggedIn;

		Client(Socket s) {
			this.s = s;
			who = s.getInetAddress().getHostAddress() + ":" + s.getPort();
		}

		synchronized void send(String frame) {
			try {
				out.write((frame + '\u0002').getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try {
				s.close();
			} catch (IOException e) {
				log(who + " close: " + e.getMessage());
			}
		}

		public void run() {
			log(who + " connected");
			clients.add(this);
			try (InputStream in = new BufferedInputStream(s.getInputStream())) {
				out = s.getOutputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1; ) {
					if (b != 2) {
						frame.write(b);
						continue;
					}
					if (!handle(new String(frame.toByteArray(), Charset.forName("windows-1252"))))
						break;
					frame.reset();
				}
			} catch (IOException e) {
				log(who + " " + e.getMessage());
			}
			close();
			log(who + " disconnected");
		}

		/** Answers one frame TYPE|txid|CMD|params; false ends the link. */
		boolean handle(String f) {
			String[] p = f.split("\\|", -1);
			if (p.length < 3)
				return true;
			String cmd = p[2];
			String[] a = Arrays.copyOfRange(p, 3, Math.max(p.length, 4));
			if (a[0] == null)
				a[0] = "";
			if (!cmd.equals("NULL") && !cmd.startsWith("AUTH"))
				log(who + " <- " + (f.length() > 140 ? f.substring(0, 140) + "..." : f).replaceAll("\\p{Cntrl}", "~"));
			if (p[0].equals("DISCONNECT") || cmd.equals("DISCONNECT"))
				return false;
			String r;
			try {
				r = answer(cmd, a);
			} catch (Exception e) {
				r = "ERROR " + e;
			}
			if (!p[0].equals("COMMAND_NOACK"))
				send(p[1] + "|" + r);
			if (cmd.equals("AUTHENTICATEENC") && loggedIn)
				deploy();
			return true;
		}

		String answer(String cmd, String[] a) throws Exception {
			switch (cmd) {
				case "CONNECT", "NULL":
					return "OK";
				case "VERSIONS":
					return settings.getOrDefault("version", "3.0.0.30") + "|" + settings.getOrDefault("plugin", "HSTouch Server");
				case "AUTHENTICATE": {
					String[] u = a[0].split(":", -1);
					boolean ok = u.length > 1 && u[0].equals(settings.get("myhs_user")) && u[1].equals(settings.get("myhs_pass"));
					log(who + " MyHS AUTHENTICATE " + u[0] + (ok ? " ok" : " refused"));
					return ok ? "OK" : "ERROR invalid MyHS user or password";
				}
				case "AUTHENTICATEENC": {
					String[] u = a[0].split("::", -1);
					String user = "?";
					try {
						user = decrypt(u[0]);
						loggedIn = u.length > 1 && decrypt(u[1]).equals(users.get(user));
					} catch (Exception e) {
						loggedIn = false;
					}
					log(who + " login " + user + (loggedIn ? " ok" : " refused"));
					return loggedIn ? "OK" : "ERROR invalid user name or password";
				}
			}
			if (!loggedIn)
				return "ERROR not authenticated";
			switch (cmd) {
				case "GETDEVICES":
					return devices.values().stream().map(Device::row).collect(Collectors.joining(ROW));
				case "GETCONTROLS":
					return devices.values().stream().flatMap(d -> d.controls.stream().map(c -> d.ref + COL + String.join(COL, c))).collect(Collectors.joining(ROW));
				case "CONTROLDEVICE": {
					Device d = devices.get((int) num(a[0]));
					double v = num(a[2]);
					if (d != null && !a[2].trim().matches("-?[\\d.,]+"))
						for (String[] c : d.controls)
							if (c[0].equals(a.length > 4 ? a[4] : "") || c[2].equals(a[1]))
								v = num(c[1]);
					setDevice((int) num(a[0]), v);
					return "OK";
				}
				case "SETDEVICEVALUE", "CAPICONTROL":
					setDevice((int) num(a[0]), num(a[a.length - 1]));
					return "OK";
				case "GETEVENTS":
					return rowsOf(events, 0, 1, 2);
				case "TRIGGEREVENT":
					for (String[] e : events) {
						if (num(e[0]) != num(a[0]))
							continue;
						log("EVENT run: " + e[0] + " " + e[1] + "/" + e[2]);
						for (String set : e.length > 3 && !e[3].isBlank() ? e[3].split(",") : new String[0])
							setDevice((int) num(set.split("=")[0]), num(set.split("=")[1]));
						return "OK";
					}
					return "ERROR no such event";
				case "RUNSCRIPT":
					log("SCRIPT run: " + a[0] + " " + (a.length > 1 ? a[1] : "Main") + "(" + (a.length > 2 ? a[2].replace("\u0004", ", ").replace("\u0007", "=") : "") + ")");
					return "OK";
				case "VOICECOMMAND":
					log("VOICE command: " + a[0]);
					return "OK";
				case "GETTHERMOSTATS":
					return thermRows();
				case "THERMOSTATCOMMAND":
					return thermostat(a);
				case "GETCAMERAS":
					return rowsOf(cameras, 0, 1);
				case "GETCAMERAIMAGE":
					return cameras.stream().filter(c -> num(c[0]) == num(a[0])).map(c -> b64(c[2])).findFirst().orElse("");
				case "GETENERGY":
					return rowsOf(meters, 0, 1, 2, 3, 4);
				case "GETENERGYGRAPHS":
					return rowsOf(graphs, 0, 1);
				case "GETENERGYGRAPH":
					return graphs.stream().filter(g -> g[1].equals(a[0])).map(g -> b64(g[2])).findFirst().orElse("");
				case "GETPLAYERS":
					return players.stream().map(p -> p.plug + COL + p.api + COL + p.name).collect(Collectors.joining(ROW));
				case "GETGENRES":
					return names(tracks, 3);
				case "GETARTISTS":
					return names(find("", "", a.length > 3 ? a[3] : "", null), 1);
				case "GETALBUMS":
					return names(find(a[2], "", a.length > 3 ? a[3] : "", null), 2);
				case "GETTRACKS":
					return find(a[2], a[3], a.length > 4 ? a[4] : "", null).stream().map(t -> t[0]).collect(Collectors.joining(ROW));
				case "GETPLAYLISTS":
					return String.join(ROW, playlists.keySet());
				case "GETPLAYLISTTRACKS":
					return String.join(ROW, playlists.getOrDefault(a[2], List.of()));
			}
			Player pl = player(a[0], a.length > 1 ? a[1] : "0");
			if (pl == null)
				return cmd.startsWith("GET") ? "" : "ERROR unknown command or player";
			switch (cmd) {
				case "GETMUSICSTATUS":
					return pl.status();
				case "GETCURRENTPLAYLIST":
					return rowsOf(pl.queue, 0, 1, 2);
				case "MUSICCOMMAND":
					pl.command((int) num(a[2]), a.length > 3 ? a[3] : "");
					return "OK";
				case "PLAYMUSIC": {
					List<String[]> q = !a[4].isEmpty() ? find("", "", "", playlists.getOrDefault(a[4], List.of()))
							: find(a[2], a[3], a[5], a[6].isEmpty() ? null : List.of(a[6]));
					if (!q.isEmpty()) {
						pl.queue = q;
						pl.cur = 0;
						pl.state = 2;
					}
					pl.command(a.length > 9 && !a[9].isEmpty() ? 17 : 1, a.length > 9 ? a[9] : "");
					return "OK";
				}
				case "ADDTOPLAYLIST":
					pl.queue.addAll(find(a[2], a[3], "", a.length > 4 && !a[4].isEmpty() ? List.of(a[4]) : null));
					push("MUSICCHANGE|" + pl.plug + "|" + pl.api + "|1");
					return "OK";
			}
			return "ERROR unknown command " + cmd;
		}

		/** Sends the design folder (images first, the design XML last) and tells the client to load it. */
		void deploy() {
			File[] files = new File(data, "design").listFiles(File::isFile);
			if (files == null)
				return;
			String design = settings.getOrDefault("design", "design.xml");
			Arrays.sort(files, Comparator.comparing((File f) -> f.getName().equals(design)).thenComparing(File::getName));
			for (File f : files) {
				try {
					byte[] b = Files.readAllBytes(f.toPath());
					if (f.getName().endsWith(".xml") && httpPort != 8088)
						b = new String(b, StandardCharsets.UTF_8).replace(":8088/", ":" + httpPort + "/").getBytes(StandardCharsets.UTF_8);
					int n = 0;
					for (int off = 0; off < b.length || n == 0; off += 6144, n++)
						send("SENDFILE|" + (n == 0 ? "create" : "append") + "|" + n + "|" + f.getName() + "|"
								+ Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, off, Math.min(b.length, off + 6144))));
					send("SENDFILE|commit|" + n + "|" + f.getName() + "|");
				} catch (IOException e) {
					log("deploy " + f + ": " + e.getMessage());
				}
			}
			send("LOADCONFIG|design|" + design);
			log(who + " design deployed: " + files.length + " files, LOADCONFIG " + design);
		}
	}

	// ---- standard input ----

	static void console() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null; )
				command(line);
		} catch (IOException e) {
			log("stdin: " + e.getMessage());
		}
		log("standard input closed; the server keeps running");
	}

	/** One console line: pushes a broadcast, client action, sound, RSS change or device change. */
	static void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "broadcast" -> {
				Matcher m = Pattern.compile("(.*?)\\s*(\\d+:\\d\\d)?$").matcher(rest);
				m.matches();
				push("BROADCAST|" + m.group(1) + "|" + (m.group(2) == null ? "00:10" : m.group(2)));
			}
			case "clientaction" -> push("CLIENTACTION|" + String.join("|", Arrays.copyOf((rest + "||").split("\\|", -1), 3)));
			case "playwav" -> push("PLAYWAV|" + b64(rest));
			case "playmp3" -> push("PLAYMP3|" + rest);
			case "rss" -> {
				String[] r = Arrays.copyOf(rest.split("\\|", 3), 3);
				rssChange(r[0], r[1], r[2] == null ? "" : r[2]);
				push("RSSDATACHANGE|" + String.join(COL, RSS_URL.replace(":8088/", ":" + httpPort + "/"), r[0], r[1], r[2] == null ? "" : r[2]));
			}
			case "device" -> {
				String[] d = rest.split("\\s+");
				setDevice((int) num(d[0]), d.length > 1 ? num(d[1]) : 0);
			}
			case "" -> {
				return;
			}
			default -> {
				System.out.println("commands: broadcast <text> [mm:ss] | clientaction <action>|<string>|<controlID> | playwav <file in data>"
						+ " | playmp3 <file> | rss <table>|<item>|<value> | device <ref> <value>");
				return;
			}
		}
		log("pushed " + w[0] + " to " + clients.stream().filter(c -> c.loggedIn).count() + " client(s)");
	}

	/** Row 0's item of table in the served feed reads value. */
	static synchronized void rssChange(String table, String item, String value) {
		Matcher m = Pattern.compile("<" + Pattern.quote(table) + "\\b[^>]*>(?:(?!</" + Pattern.quote(table) + ">).)*?<" + Pattern.quote(item)
				+ ">(.*?)</" + Pattern.quote(item) + ">", Pattern.DOTALL).matcher(rss);
		if (m.find())
			rss = rss.substring(0, m.start(1)) + value.replace("&", "&amp;").replace("<", "&lt;") + rss.substring(m.end(1));
	}

	// ---- HTTP: MyHS sign-in and the RSS feed ----

	static void startHttp() throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(httpPort), 0);
		httpPort = h.getAddress().getPort();
		h.createContext("/getsystems", x -> {
			Map<String, String> q = new HashMap<>();
			String query = x.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&"))
				q.put(URLDecoder.decode(kv.split("=", 2)[0], StandardCharsets.UTF_8), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8) : "");
			boolean ok = Objects.equals(q.get("user"), settings.get("myhs_user")) && Objects.equals(q.get("pass"), settings.get("myhs_pass"));
			List<String> list = new ArrayList<>();
			for (int i = 1; ok && i <= systems; i++)
				list.add(String.format("{\"friendly_name\":\"%s\",\"hswanip\":\"%s\",\"detected_wan_ip\":\"%s\",\"hslocalip\":\"%s\",\"tunnelip\":\"%s\",\"license\":\"%s\"}",
						settings.getOrDefault("friendly_name", "Home") + (systems > 1 ? " " + i : ""), tunnel ? "192.0.2.1" : host, host, host, host,
						settings.getOrDefault("license", "LIC") + (systems > 1 ? "-" + i : "")));
			log("MyHS getsystems user " + q.get("user") + (ok ? ": " + systems + " system(s)" + (tunnel ? " (tunnel)" : "") : ": refused"));
			reply(x, "application/json", "{\"systems\":[" + String.join(",", list) + "]}");
		});
		h.createContext("/rss", x -> reply(x, "application/rss+xml; charset=utf-8", rss));
		h.start();
	}

	static void reply(HttpExchange x, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
