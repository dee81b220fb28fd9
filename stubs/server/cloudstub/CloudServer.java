// Stands in for the cloud account server that res/raw/server points at: accounts (register, log in,
// token, forgotten password), user info, goals, reminders, sleep window, switches, inactivity,
// bind/unbind, firmware versions, update checks and the zips they point at, sport and sleep data up
// and down. A JDK HTTP server on 127.0.0.1; everything lives in memory and every reply is computed
// from it, in the app's {"result","message","data"} form.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
	/** The port in res/raw/server. -Dcloud.port=N moves this server and the app's PropertiesUtil. */
	public static final int DEFAULT_PORT = 18080;

	/** userId -> account, profile and settings (keys as the app's JSON names them). */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** reminder id -> reminder (userId, repeat, time, type, text, detail, status). */
	public final Map<Integer, Map<String, String>> reminders = new TreeMap<>();
	/** watchId -> firmware version "M.m" last uploaded. */
	public final Map<String, String> firmwareByWatch = new HashMap<>();
	/** deviceName + "/fw" or "/app" -> {version, updatetype, updatemessage, zip bytes or null}. */
	public final Map<String, Object[]> releases = new HashMap<>();
	/** userId -> record time (s) -> {steps, cal, dist, duration}. */
	public final Map<String, TreeMap<Long, double[]>> sport = new HashMap<>();
	/** userId -> (time * 32 + status) -> {id, time (s), status}, so ordered by time. */
	public final Map<String, TreeMap<Long, long[]>> sleep = new HashMap<>();
	/** Mails the forgotten-password call "sent": {to, new password}. */
	public final List<String[]> mails = new ArrayList<>();

	private int seq = 0;
	private final Random random = new Random();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		CloudServer s = new CloudServer().start(Integer.getInteger("cloud.port", DEFAULT_PORT));
		System.out.println("cloud server replacement on http://127.0.0.1:" + s.port());
	}

	public CloudServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** A newer app (version with more than two fields) or firmware ("M.m") for a device name. */
	public synchronized void addRelease(String deviceName, String version, String updateType, String message, byte[] zip) {
		releases.put(deviceName + kind(version), new Object[] { version, updateType, message, zip });
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> f = form(ex.getRequestURI().getRawQuery());
		f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		int code = 200;
		byte[] out;
		if (path.startsWith("/files/")) {
			out = zipAt(path);
			ex.getResponseHeaders().set("Content-Type", "application/zip");
		} else {
			String reply = path.startsWith("/api/") ? reply(path, f, "http://" + ex.getRequestHeaders().getFirst("Host")) : null;
			out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		}
		if (out == null) {
			code = 404;
			out = new byte[0];
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String reply(String path, Map<String, String> f, String base) {
		String id = path.substring(path.lastIndexOf('/') + 1);
		String route = path.startsWith("/api/token/") ? "token"
				: path.startsWith("/api/goal/") ? path.substring(5, path.lastIndexOf('/')) : path.substring(5);
		try {
			Map<String, String> u;
			switch (route) {
			case "register": {
				String mail = f.get("account");
				if (mail == null || mail.isEmpty() || f.get("password") == null) return err("1001", "bad request");
				if (byMail(mail) != null) return err("1105", "email exists");
				u = new HashMap<>();
				String n = String.valueOf(++seq);
				u.put("id", n);
				u.put("userId", String.valueOf(10000 + seq));
				u.put("mail", mail);
				u.put("nickName", mail.split("@")[0]);
				u.put("userName", mail.split("@")[0]);
				u.put("birthDate", "1990-01-01");
				u.put("gender", "0");
				u.put("isBind", "0");
				u.put("watchId", "");
				u.put("height", "170");
				u.put("weight", "70");
				u.put("heightUnit", "0");
				u.put("weightUnit", "0");
				u.put("imgUrl", "");
				u.put("countryId", "0");
				for (String k : new String[] { "password", "nickName", "userName", "birthDate", "gender", "height", "weight",
						"heightUnit", "weightUnit", "countryId" })
					if (f.containsKey(k)) u.put(k, f.get(k));
				users.put(u.get("userId"), u);
				return ok(obj("id", u.get("id"), "userId", u.get("userId")));
			}
			case "login":
				u = byMail(f.get("account"));
				if (u == null || !u.get("password").equals(f.get("password"))) return err("1101", "wrong account or password");
				return ok(obj("id", u.get("id"), "userId", u.get("userId"), "password", u.get("password"), "nickName",
						u.get("nickName"), "mail", u.get("mail"), "userName", u.get("userName"), "birthDate", u.get("birthDate"),
						"gender", u.get("gender"), "isBind", u.get("isBind"), "watchId", u.get("watchId"), "height",
						u.get("height"), "weight", u.get("weight"), "imgUrl", u.get("imgUrl"), "countryId",
						Integer.parseInt(u.get("countryId")), "heightUnit", u.get("heightUnit"), "weightUnit", u.get("weightUnit")));
			case "token":
				u = user(id);
				if (!u.get("password").equals(f.get("applyCode"))) return err("1101", "wrong apply code");
				u.put("token", UUID.randomUUID().toString());
				return ok(q(u.get("token")));
			case "forgot_passwd":
				u = byMail(f.get("email"));
				if (u == null) return err("4001", "no such account");
				u.put("password", String.format("%06d", random.nextInt(1000000)));
				mails.add(new String[] { u.get("mail"), u.get("password") });
				return ok(null);
			case "user_info/set": {
				Map<String, String> in = objs(f.get("userInfo")).get(0);
				u = user(in.get("userId"));
				String mail = in.get("email");
				if (mail != null && !mail.isEmpty() && byMail(mail) != null && byMail(mail) != u) return err("1105", "email exists");
				String[][] names = { { "userName", "userName" }, { "gender", "gender" }, { "countryCode", "countryId" },
						{ "imgUrl", "imgUrl" }, { "email", "mail" }, { "height", "height" }, { "heightUnit", "heightUnit" },
						{ "weight", "weight" }, { "weightUnit", "weightUnit" }, { "nickName", "nickName" } };
				for (String[] n : names)
					if (in.get(n[0]) != null && !in.get(n[0]).isEmpty()) u.put(n[1], in.get(n[0]));
				if (in.get("birthDay") != null) {
					String[] d = in.get("birthDay").split("-");
					u.put("birthDate", String.format("%04d-%02d-%02d", Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])));
				}
				return ok(null);
			}
			case "goal/get": {
				u = user(id);
				List<String> goals = new ArrayList<>();
				for (String g : new String[] { "sleep_target", "steps_target", "distance_target", "active_target", "calories_target" })
					goals.add(obj("property", g, "value", Integer.parseInt(setting(u, g))));
				return ok(arr(goals));
			}
			case "goal/set": {
				u = user(id);
				String[][] names = { { "stepsTarget", "steps_target" }, { "distanceTarget", "distance_target" },
						{ "activeTimeTarget", "active_target" }, { "caloriesTarget", "calories_target" }, { "sleepTarget", "sleep_target" } };
				for (String[] n : names)
					if (f.containsKey(n[0])) u.put(n[1], String.valueOf(Integer.parseInt(f.get(n[0]))));
				return ok(null);
			}
			case "goal/sleep":
				user(id).put("sleep_target", String.valueOf(Integer.parseInt(f.get("target"))));
				return ok(null);
			case "remind/get": {
				String uid = user(f.get("userId")).get("userId");
				List<String> items = new ArrayList<>();
				for (Map<String, String> r : reminders.values())
					if (uid.equals(r.get("userId")))
						items.add(obj("id", r.get("id"), "repeat", r.get("repeat"), "time", r.get("time"), "type", r.get("type"),
								"text", r.get("text"), "status", r.get("status")));
				return ok(arr(items));
			}
			case "remind/add": {
				String uid = user(f.get("userId")).get("userId");
				int rid = f.get("id") == null ? 0 : Integer.parseInt(f.get("id"));
				Map<String, String> r = reminders.get(rid);
				if (r == null || !uid.equals(r.get("userId"))) {
					rid = ++seq;
					r = new HashMap<>();
					reminders.put(rid, r);
				}
				r.put("id", String.valueOf(rid));
				r.put("userId", uid);
				for (String k : new String[] { "repeat", "time", "type", "text", "detail", "status" })
					r.put(k, f.getOrDefault(k, ""));
				return ok(obj("id", String.valueOf(rid)));
			}
			case "remind/del": {
				String uid = user(f.get("userId")).get("userId");
				for (Map<String, String> o : objs(f.get("id"))) {
					Map<String, String> r = reminders.get(Integer.parseInt(o.get("id")));
					if (r != null && uid.equals(r.get("userId"))) reminders.remove(Integer.parseInt(o.get("id")));
				}
				return ok(null);
			}
			case "remind/mod": {
				Map<String, String> r = reminders.get(Integer.parseInt(f.get("id")));
				if (r == null) return err("1001", "no such reminder");
				r.put("status", "1".equals(f.get("status")) ? "1" : "0");
				return ok(null);
			}
			case "sleeptime/get":
				u = user(f.get("userId"));
				return ok(obj("startTime", setting(u, "sleep.startTime"), "endTime", setting(u, "sleep.endTime"), "status",
						setting(u, "sleep.status")));
			case "sleeptime/set":
				return set(f, "sleep.", "startTime", "endTime", "status");
			case "notisw/get":
				return ok(obj("status", setting(user(f.get("userId")), "notisw.status")));
			case "notisw/set":
				return set(f, "notisw.", "status");
			case "stay_remind/get":
				u = user(f.get("userId"));
				return ok(obj("status", Integer.parseInt(setting(u, "stay.status")), "interval",
						Integer.parseInt(setting(u, "stay.interval")), "startTime", setting(u, "stay.startTime"), "endTime",
						setting(u, "stay.endTime"), "repeat", setting(u, "stay.repeat")));
			case "stay_remind/set":
				return set(f, "stay.", "status", "interval", "startTime", "endTime", "repeat");
			case "syncsw/get":
				return ok(obj("status", setting(user(f.get("userId")), "syncsw.status")));
			case "device/bind":
				u = user(f.get("userId"));
				if (f.get("watchId") == null || f.get("watchId").isEmpty()) return err("1001", "no watch id");
				u.put("isBind", "1");
				u.put("watchId", f.get("watchId"));
				return ok(null);
			case "device/unbind":
				u = user(f.get("userId"));
				if (!"1".equals(u.get("isBind")) || !u.get("watchId").equals(f.get("watchId"))) return err("7784", "not bound");
				u.put("isBind", "0");
				u.put("watchId", "");
				return ok(null);
			case "firmware/get":
				return ok(obj("firmwareVersion", firmwareByWatch.getOrDefault(f.get("watchId"), "0.0")));
			case "firmware/upload":
				if (f.get("watchId") == null || f.get("watchId").isEmpty()) return err("1001", "no watch id");
				firmwareByWatch.put(f.get("watchId"), f.get("firmwareVersion"));
				return ok(null);
			case "check_version": {
				String name = f.get("deviceName"), have = f.get("version");
				Object[] r = releases.get(name + kind(have));
				String version = r == null ? have : (String) r[0];
				byte[] zip = r == null ? null : (byte[]) r[3];
				return ok(obj("devicename", name, "devicetype", f.get("deviceType"), "version", version, "updateurl",
						zip == null ? "" : base + "/files/" + name + "/" + version + ".zip", "updatetype", r == null ? "0" : r[1],
						"updatemessage", r == null ? "" : r[2], "isneedupdate", newer(version, have), "fileCRCSize",
						zip == null ? 0 : zip.length));
			}
			case "sport/upload": {
				TreeMap<Long, double[]> recs = sport.computeIfAbsent(user(f.get("userId")).get("userId"), k -> new TreeMap<>());
				List<Map<String, String>> in = objs(f.get("data"));
				for (Map<String, String> o : in)
					recs.put(Long.parseLong(o.get("time")), new double[] { num(o, "steps"), num(o, "cal"), num(o, "dist"), num(o, "duration") });
				return ok(obj("count", in.size()));
			}
			case "sport/total": {
				TreeMap<Long, double[]> recs = sport.getOrDefault(user(f.get("userId")).get("userId"), new TreeMap<>());
				boolean hourly = "2".equals(f.get("queryType"));
				SimpleDateFormat in = gmt("yyyy-MM-dd HH:mm:ss"), key = gmt(hourly ? "yyyyMMddHH" : "yyyyMMdd");
				long from = in.parse(f.get("startTime")).getTime() / 1000, to = in.parse(f.get("endTime")).getTime() / 1000;
				TreeMap<String, double[]> sums = new TreeMap<>();
				for (Map.Entry<Long, double[]> e : recs.subMap(from, true, to, true).entrySet()) {
					double[] s = sums.computeIfAbsent(key.format(new Date(e.getKey() * 1000)), k -> new double[4]);
					for (int i = 0; i < 4; i++) s[i] += e.getValue()[i];
				}
				List<String> items = new ArrayList<>();
				for (Map.Entry<String, double[]> e : sums.entrySet())
					items.add(obj(hourly ? "hours" : "days", e.getKey(), "steps", (int) e.getValue()[0], "cal",
							(int) e.getValue()[1], "dist", r2(e.getValue()[2]), "sportDuration", (int) e.getValue()[3]));
				return obj("result", "0", "message", "ok", "servertime", System.currentTimeMillis() / 1000, "data", new Raw(arr(items)));
			}
			case "sleep/upload": {
				TreeMap<Long, long[]> recs = sleep.computeIfAbsent(user(f.get("userId")).get("userId"), k -> new TreeMap<>());
				List<Map<String, String>> in = objs(f.get("data"));
				for (Map<String, String> o : in) {
					long t = Long.parseLong(o.get("time")), st = Long.parseLong(o.get("status"));
					recs.putIfAbsent(t * 32 + st, new long[] { ++seq, t, st });
				}
				return ok(obj("count", in.size()));
			}
			case "sleep/total": {
				List<long[]> recs = sleepIn(f);
				SimpleDateFormat key = gmt("yyyyMMdd");
				TreeMap<String, double[]> days = new TreeMap<>();
				for (int i = 0; i + 1 < recs.size(); i++) {
					long[] a = recs.get(i);
					if (a[2] <= 3) days.computeIfAbsent(key.format(new Date(a[1] * 1000)), k -> new double[4])[(int) a[2]] +=
							(recs.get(i + 1)[1] - a[1]) / 3600.0;
				}
				List<String> items = new ArrayList<>();
				for (Map.Entry<String, double[]> e : days.entrySet())
					items.add(obj("days", e.getKey(), "sleepDuration", r2(e.getValue()[3]), "awakeDuration", r2(e.getValue()[2]),
							"lightDuration", r2(e.getValue()[1]), "deepDuration", r2(e.getValue()[0])));
				return ok(arr(items));
			}
			case "sleep/record": {
				List<String> sessions = new ArrayList<>();
				List<long[]> cur = new ArrayList<>();
				for (long[] r : sleepIn(f)) {
					if (r[2] == 16 && !cur.isEmpty()) {
						sessions.add(session(cur));
						cur.clear();
					}
					cur.add(r);
					if (r[2] == 17) {
						sessions.add(session(cur));
						cur.clear();
					}
				}
				if (!cur.isEmpty()) sessions.add(session(cur));
				return ok(arr(sessions));
			}
			default:
				return null;
			}
		} catch (Fail e) {
			return err(e.code, e.getMessage());
		} catch (RuntimeException | java.text.ParseException e) {
			return err("1001", "bad request: " + e);
		}
	}

	private String set(Map<String, String> f, String prefix, String... keys) {
		Map<String, String> u = user(f.get("userId"));
		for (String k : keys)
			if (f.containsKey(k)) u.put(prefix + k, f.get(k));
		return ok(null);
	}

	private static String setting(Map<String, String> u, String key) {
		String[] defaults = { "sleep_target", "8", "steps_target", "7000", "distance_target", "5", "active_target", "60",
				"calories_target", "350", "sleep.startTime", "23:00", "sleep.endTime", "07:00", "sleep.status", "0",
				"notisw.status", "0000000", "stay.status", "0", "stay.interval", "30", "stay.startTime", "10:00",
				"stay.endTime", "20:00", "stay.repeat", "0000000", "syncsw.status", "0" };
		for (int i = 0; i < defaults.length; i += 2)
			if (defaults[i].equals(key)) return u.getOrDefault(key, defaults[i + 1]);
		return u.get(key);
	}

	/** Sleep records of personId whose time lies in [startDate, endDate) milliseconds, by time. */
	private List<long[]> sleepIn(Map<String, String> f) {
		long from = Long.parseLong(f.get("startDate")), to = Long.parseLong(f.get("endDate"));
		List<long[]> list = new ArrayList<>();
		for (long[] r : sleep.getOrDefault(user(f.get("personId")).get("userId"), new TreeMap<>()).values())
			if (r[1] * 1000 >= from && r[1] * 1000 < to) list.add(r);
		return list;
	}

	private static String session(List<long[]> recs) {
		List<String> details = new ArrayList<>();
		for (long[] r : recs)
			details.add(obj("id", r[0], "status", r[2], "startTime", r[1] * 1000));
		long first = recs.get(0)[1], last = recs.get(recs.size() - 1)[1];
		return obj("startTime", first * 1000, "endTime", last * 1000, "totalDuration", (last - first) / 60, "details",
				new Raw(arr(details)));
	}

	private byte[] zipAt(String path) {
		String[] p = path.split("/");
		if (p.length != 4 || !p[3].endsWith(".zip")) return null;
		String version = p[3].substring(0, p[3].length() - 4);
		Object[] r = releases.get(p[2] + kind(version));
		return r != null && version.equals(r[0]) ? (byte[]) r[3] : null;
	}

	private Map<String, String> user(String userId) {
		Map<String, String> u = userId == null ? null : users.get(userId);
		if (u == null) throw new Fail("1101", "no such user");
		return u;
	}

	private Map<String, String> byMail(String mail) {
		for (Map<String, String> u : users.values())
			if (u.get("mail").equalsIgnoreCase(String.valueOf(mail).trim())) return u;
		return null;
	}

	private static String kind(String version) {
		return String.valueOf(version).split("\\.").length == 2 ? "/fw" : "/app";
	}

	/** true when version a is newer than b, compared field by field as numbers. */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0, q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private static SimpleDateFormat gmt(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private static double num(Map<String, String> o, String k) {
		return o.get(k) == null ? 0 : Double.parseDouble(o.get(k));
	}

	private static double r2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	// ---- the app's form bodies and the small JSON it sends and reads ----

	/** k=v&k=v, each value decoded as the form's Content-Type (x-www-form-urlencoded) says. */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static final Pattern OBJ = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

	/** The flat objects in a JSON text such as [{"id":"3"},{"id":"4"}]. */
	private static List<Map<String, String>> objs(String s) {
		List<Map<String, String>> list = new ArrayList<>();
		Matcher o = OBJ.matcher(String.valueOf(s));
		while (o.find()) {
			Map<String, String> m = new HashMap<>();
			Matcher f = FIELD.matcher(o.group());
			while (f.find())
				m.put(f.group(1), f.group(2) != null ? f.group(2) : "null".equals(f.group(3)) ? null : f.group(3));
			list.add(m);
		}
		return list;
	}

	private record Raw(String json) {
	}

	private static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static String ok(String data) {
		return obj("result", "0", "message", "ok", "data", data == null ? null : new Raw(data));
	}

	private static String err(String code, String message) {
		return obj("result", code, "message", message, "data", null);
	}

	private static String arr(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	/** {"k":v,...}: strings quoted, numbers and booleans bare, Raw as it is, null as null. */
	private static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			b.append(i == 0 ? "" : ",").append(q(kv[i].toString())).append(':');
			b.append(v == null ? "null" : v instanceof Raw ? ((Raw) v).json() : v instanceof String ? q((String) v) : v.toString());
		}
		return b.append('}').toString();
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
