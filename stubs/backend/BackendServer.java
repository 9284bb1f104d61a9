/*
 * Stand-in for the app's backend server (stubs/): the real one can't be had. A small HTTP server on
 * loopback, port from the system property "backend.port" (default 18765, where the app's URL
 * strings point). Every answer is computed from the request and the data files beside this class:
 * auctions.tsv (auctions with position, price, picture, buyer and category), categories.tsv (the
 * category tree) and img/ (one plain placeholder picture per auction).
 *
 * /mapquery?type=poi  POIs (auctions grouped by position) within distance of posx/posy, nearest
 *                     first, with the nearest one in full; distance=0 asks for the POI at posx/posy
 * /mapquery?type=list the matching auctions nearest first, paged by pageno/count
 * /mapquery?type=cate the children of pid, the top level without it
 * /img/NAME_128x128.jpg the picture NAME
 * /feedback (POST)    checks the form's digest and keeps the feedback (received())
 * /upgrade            the newest version in upgrade.tsv, with the changes of every version newer
 *                     than the client_version asked about
 * /mtop               api=mtop.sys.createDeviceId: a device id derived from the device fields in
 *                     data (c2, the IMEI, is required)
 * For the SDK's connectors: /echo (method, query and body back; gzip=1 compresses), /redirect?to=
 * (302), /large (a body over 3 MB), /flaky?key=&fail=N[&pic=NAME] (503 for the first N calls of a
 * key, then the call count or the picture NAME) and
 * /range/NAME (the picture NAME, honouring Range: 206, or 416 past its end).
 * /push?key=&msgs=a,b&then=500,...  long poll: the first call of a key streams each message with
 *                     a lone-space keep-alive after it, later calls answer the statuses of then,
 *                     and 502 once those are used up
 * /res/NAME           the web resource NAME of res/, its Last-Modified (ms) from res/modified.tsv;
 *                     304 when If-Modified-Since is not older
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.wireless.android.utils.ParameterDigestUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
	public static final String PORT_PROPERTY = "backend.port";
	public static final int DEFAULT_PORT = 18765;

	private static BackendServer running;

	private final HttpServer server;
	final List<String[]> auctions = readTable("auctions.tsv");
	final List<String[]> categories = readTable("categories.tsv");
	final List<String[]> versions = readTable("upgrade.tsv");
	final List<String[]> modifiedTimes = readTable("res/modified.tsv");
	private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();

	/** The secret both sides sign forms with. */
	static final String DIGEST_SECRET = "YOUR_DIGEST_SECRET";
	static final String UPGRADE_DIGEST_SECRET = "DIGEST_KEY_PLACEHOLDER";

	/** Starts the server once for this process and returns it. */
	public static synchronized BackendServer start() throws IOException {
		if (running == null) {
			running = new BackendServer(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
		}
		return running;
	}

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mapquery", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				String type = q.get("type");
				JSONObject json = "cate".equals(type) ? categories(q)
						: "list".equals(type) ? list(q) : pois(q);
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=GBK");
				return json.toString().getBytes("GBK");
			}
		});
		server.createContext("/img/", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				String name = ex.getRequestURI().getPath().substring("/img/".length());
				int size = name.lastIndexOf('_');
				byte[] data = resource("img/" + (size > 0 ? name.substring(0, size) : name));
				if (data == null) {
					throw new NotFound();
				}
				ex.getResponseHeaders().set("Content-Type", "image/png");
				return data;
			}
		});
		server.createContext("/feedback", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				boolean ok = signed(q, DIGEST_SECRET) && q.get("feedback") != null;
				if (ok) {
					synchronized (feedbacks) {
						feedbacks.add(q);
					}
				}
				return new JSONObject().put("status", ok ? "ok" : "fail").toString().getBytes("UTF-8");
			}
		});
		server.createContext("/upgrade", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				if (!signed(q, UPGRADE_DIGEST_SECRET)) {
					return new JSONObject().put("status", "fail").toString().getBytes("UTF-8");
				}
				return upgrade(q.get("client_version")).toString().getBytes("UTF-8");
			}
		});
		server.createContext("/mtop", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				return mtop(q).toString().getBytes("UTF-8");
			}
		});
		server.createContext("/echo", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
				byte[] echo = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
						+ new String(body, "UTF-8")).getBytes("UTF-8");
				if ("1".equals(q.get("gzip"))) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(out);
					gz.write(echo);
					gz.close();
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
					return out.toByteArray();
				}
				return echo;
			}
		});
		server.createContext("/redirect", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Location", parseQuery(ex.getRequestURI().getRawQuery()).get("to"));
				ex.sendResponseHeaders(302, -1);
				ex.close();
			}
		});
		server.createContext("/large", new Handler() {
			byte[] answer(HttpExchange ex, Map<String, String> q, byte[] body) {
				return new byte[3 * 1024 * 1024 + 1];
			}
		});
		server.createContext("/flaky", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
				int calls = call(q.get("key"));
				// pic=NAME answers with that picture once the failures are over
				byte[] body = q.containsKey("pic") ? resource("img/" + q.get("pic")) : ("call " + calls).getBytes("UTF-8");
				ex.sendResponseHeaders(calls <= intOf(q, "fail", 0) ? 503 : 200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.createContext("/range/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] data = resource("img/" + ex.getRequestURI().getPath().substring("/range/".length()));
				String range = ex.getRequestHeaders().getFirst("Range");
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				if (data == null || from >= data.length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + (data == null ? 0 : data.length));
					ex.sendResponseHeaders(data == null ? 404 : 416, -1);
				} else {
					if (range != null) {
						ex.getResponseHeaders().set("Content-Range",
								"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
					}
					ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
					ex.getResponseBody().write(data, from, data.length - from);
				}
				ex.close();
			}
		});
		server.createContext("/push", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					push(ex);
				} catch (Exception e) {
					ex.close();
				}
			}
		});
		server.createContext("/res/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					webResource(ex);
				} catch (Exception e) {
					ex.close();
				}
			}
		});
		// a long poll must not hold up the other requests
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private final Map<String, Integer> flakyCalls = new HashMap<String, Integer>();

	/** Counts the calls of a key to /flaky or /push. */
	int call(String key) {
		synchronized (flakyCalls) {
			int calls = flakyCalls.containsKey(key) ? flakyCalls.get(key) + 1 : 1;
			flakyCalls.put(key, calls);
			return calls;
		}
	}

	void push(HttpExchange ex) throws Exception {
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		int calls = call("push:" + q.get("key"));
		if (calls > 1) {
			String[] then = q.containsKey("then") ? q.get("then").split(",") : new String[0];
			ex.sendResponseHeaders(calls - 2 < then.length ? Integer.parseInt(then[calls - 2]) : 502, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, 0);
		OutputStream os = ex.getResponseBody();
		for (String msg : q.get("msgs").split(",")) {
			for (String part : new String[] { msg, " " }) {
				os.write(part.getBytes("UTF-8"));
				os.flush();
				Thread.sleep(300);
			}
		}
		os.close();
	}

	void webResource(HttpExchange ex) throws Exception {
		String name = ex.getRequestURI().getPath().substring("/res/".length());
		byte[] data = resource("res/" + name);
		long modified = 0;
		for (String[] row : modifiedTimes) {
			modified = row[0].equals(name) ? Long.parseLong(row[1]) : modified;
		}
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
		} else if (since != null && modified / 1000 <= http.parse(since).getTime() / 1000) {
			ex.sendResponseHeaders(304, -1);
		} else {
			ex.getResponseHeaders().set("Last-Modified", String.valueOf(modified));
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}
		ex.close();
	}

	JSONObject mtop(Map<String, String> q) throws Exception {
		JSONObject answer = new JSONObject().put("api", q.get("api")).put("v", q.get("v"));
		if (!"mtop.sys.createDeviceId".equals(q.get("api"))) {
			return answer.put("ret", new JSONArray().put("FAIL_API_NOT_FOUND::接口不存在"));
		}
		JSONObject fields = new JSONObject(q.containsKey("data") ? q.get("data") : "{}");
		if (!fields.has("c2")) {
			return answer.put("ret", new JSONArray().put("FAIL_BIZ_PARAM_ERROR::缺少设备号"));
		}
		StringBuilder device = new StringBuilder();
		for (String key : new String[] { "c0", "c1", "c2", "c3", "c4", "c5", "c6" }) {
			device.append(fields.optString(key)).append('|');
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(device.toString().getBytes("UTF-8"));
		String id = String.format("%032x", new BigInteger(1, md5)).substring(0, 24);
		return answer.put("ret", new JSONArray().put("SUCCESS::调用成功"))
				.put("data", new JSONObject().put("device_id", id));
	}

	/** The feedback forms accepted so far, oldest first. */
	public List<Map<String, String>> received() {
		synchronized (feedbacks) {
			return new ArrayList<Map<String, String>>(feedbacks);
		}
	}

	/** True when the form's digest is the one its other fields give. */
	static boolean signed(Map<String, String> form, String secret) {
		Map<String, String> fields = new HashMap<String, String>(form);
		String digest = fields.remove("digest");
		return digest != null && digest.equals(ParameterDigestUtils.digest(fields, secret));
	}

	JSONObject upgrade(String clientVersion) throws JSONException {
		String[] newest = versions.get(versions.size() - 1);
		StringBuilder changes = new StringBuilder();
		for (String[] v : versions) {
			if (clientVersion == null || compareVersions(v[0], clientVersion) > 0) {
				changes.append(changes.length() > 0 ? "\n" : "").append(v[0]).append(": ").append(v[3]);
			}
		}
		JSONObject data = new JSONObject().put("current_version", newest[0]).put("download_url", newest[1])
				.put("mandatory", Integer.parseInt(newest[2])).put("changes", changes.toString())
				.put("update_datas", new JSONArray());
		return new JSONObject().put("status", "ok").put("update_datas", data);
	}

	/** Compares dotted version numbers part by part. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Answers one request; a thrown NotFound gives 404, any other exception 500. */
	abstract static class Handler implements HttpHandler {
		/** query holds the URL's parameters and, for a POST, the form fields of the body. */
		abstract byte[] answer(HttpExchange ex, Map<String, String> query, byte[] body) throws Exception;

		@Override
		public void handle(HttpExchange ex) throws IOException {
			int code = 200;
			byte[] body;
			try {
				Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
				byte[] request = readAll(ex.getRequestBody());
				if ("POST".equals(ex.getRequestMethod())) {
					q.putAll(parseQuery(new String(request, "UTF-8")));
				}
				body = answer(ex, q, request);
			} catch (NotFound e) {
				code = 404;
				body = new byte[0];
			} catch (Exception e) {
				code = 500;
				body = String.valueOf(e).getBytes("UTF-8");
			}
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	static class NotFound extends Exception {
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static byte[] resource(String name) throws IOException {
		InputStream is = BackendServer.class.getResourceAsStream(name);
		return is == null ? null : readAll(is);
	}

	static List<String[]> readTable(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					BackendServer.class.getResourceAsStream(name), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					rows.add(line.split("\t"));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException(name + " unreadable", e);
		}
		return rows;
	}

	// auctions.tsv columns
	static final int ID = 0, TITLE = 1, PICT = 2, PRICE = 3, SEX = 4, AGE = 5, SIGN = 6, ADDRESS = 7,
			POS_Y = 8, POS_X = 9, CATEGORY = 10, TOP_CATEGORY = 11;

	/** Metres between two points given in 1e-5 degrees. */
	static double metres(int y1, int x1, int y2, int x2) {
		double lat1 = Math.toRadians(y1 / 1e5), lat2 = Math.toRadians(y2 / 1e5);
		double dLon = Math.toRadians((x2 - x1) / 1e5);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}

	static int intOf(Map<String, String> q, String key, int def) {
		String v = q.get(key);
		return v == null || v.length() == 0 ? def : Integer.parseInt(v);
	}

	/** The auctions that pass the keyword, category and buyer filters, nearest to posx/posy first. */
	List<String[]> matching(Map<String, String> q) {
		final int y = intOf(q, "posy", 0), x = intOf(q, "posx", 0);
		String keyword = q.get("keyword");
		boolean byAddress = "1".equals(q.get("by"));
		int sex = intOf(q, "gender", 0), minAge = intOf(q, "minage", 0), maxAge = intOf(q, "maxage", 200);
		List<String> signs = q.get("sign") == null ? null : Arrays.asList(q.get("sign").split(","));
		List<String[]> found = new ArrayList<String[]>();
		for (String[] a : auctions) {
			if (keyword != null && !a[byAddress ? ADDRESS : TITLE].contains(keyword)
					|| q.containsKey("category") && !a[CATEGORY].equals(q.get("category"))
					|| q.containsKey("mcate") && !a[CATEGORY].equals(q.get("mcate"))
					|| q.containsKey("pid") && !a[TOP_CATEGORY].equals(q.get("pid"))
					|| sex != 0 && sex != Integer.parseInt(a[SEX])
					|| Integer.parseInt(a[AGE]) < minAge || Integer.parseInt(a[AGE]) > maxAge
					|| signs != null && !signs.contains(a[SIGN])) {
				continue;
			}
			found.add(a);
		}
		Collections.sort(found, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Double.compare(distanceTo(a, y, x), distanceTo(b, y, x));
			}
		});
		return found;
	}

	static double distanceTo(String[] a, int y, int x) {
		return metres(y, x, Integer.parseInt(a[POS_Y]), Integer.parseInt(a[POS_X]));
	}

	static JSONObject auctionJson(String[] a) throws JSONException {
		return new JSONObject().put("auction_id", a[ID]).put("title", a[TITLE]).put("pict_url", a[PICT])
				.put("buy_price", Double.parseDouble(a[PRICE])).put("buyer_sex", Integer.parseInt(a[SEX]))
				.put("address", a[ADDRESS]).put("pos_x", Long.parseLong(a[POS_X]))
				.put("pos_y", Long.parseLong(a[POS_Y]));
	}

	JSONObject pois(Map<String, String> q) throws JSONException {
		int y = intOf(q, "posy", 0), x = intOf(q, "posx", 0), distance = intOf(q, "distance", 0);
		// group by position, nearest position first
		Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();
		for (String[] a : matching(q)) {
			boolean inRange = distance == 0 ? distanceTo(a, y, x) < 1 : distanceTo(a, y, x) <= distance;
			if (inRange) {
				String key = a[POS_Y] + "-" + a[POS_X];
				if (!groups.containsKey(key)) {
					groups.put(key, new ArrayList<String[]>());
				}
				groups.get(key).add(a);
			}
		}
		JSONObject json = new JSONObject().put("httpStatus", groups.isEmpty() ? 0 : 1).put("errorCode", "");
		if (groups.isEmpty()) {
			return json;
		}
		JSONArray list = new JSONArray();
		for (List<String[]> g : groups.values()) {
			list.put(poiJson(g.get(0)));
		}
		List<String[]> nearest = groups.values().iterator().next();
		JSONObject rich = poiJson(nearest.get(0));
		int males = 0, ages = 0;
		JSONArray items = new JSONArray();
		for (String[] a : nearest) {
			males += "1".equals(a[SEX]) ? 1 : 0;
			ages += Integer.parseInt(a[AGE]);
			items.put(auctionJson(a));
		}
		rich.put("total", nearest.size()).put("gender", males + ":" + (nearest.size() - males))
				.put("avgage", String.valueOf(ages / nearest.size())).put("items", items);
		return json.put("content", new JSONObject().put("poiList", list).put("nearestPoi", rich));
	}

	static JSONObject poiJson(String[] a) throws JSONException {
		return new JSONObject().put("pos_x", Integer.parseInt(a[POS_X]))
				.put("pos_y", Integer.parseInt(a[POS_Y])).put("snippet", a[ADDRESS]);
	}

	JSONObject list(Map<String, String> q) throws JSONException {
		int y = intOf(q, "posy", 0), x = intOf(q, "posx", 0), distance = intOf(q, "distance", 0);
		int pageNo = Math.max(1, intOf(q, "pageno", 1)), count = Math.max(1, intOf(q, "count", 20));
		List<String[]> found = new ArrayList<String[]>();
		for (String[] a : matching(q)) {
			// distance 0: no bound, nearest first
			if (distance == 0 || distanceTo(a, y, x) <= distance) {
				found.add(a);
			}
		}
		JSONArray content = new JSONArray();
		for (int i = (pageNo - 1) * count; i < found.size() && i < pageNo * count; i++) {
			content.put(auctionJson(found.get(i)));
		}
		return new JSONObject().put("httpStatus", found.isEmpty() ? 0 : 1).put("errorCode", "")
				.put("total", found.size()).put("pageno", pageNo).put("content", content);
	}

	JSONObject categories(Map<String, String> q) throws JSONException {
		String parent = q.containsKey("pid") ? q.get("pid") : "0";
		JSONArray content = new JSONArray();
		for (String[] c : categories) {
			if (c[1].equals(parent)) {
				content.put(new JSONObject().put("catId", c[0]).put("parentId", c[1]).put("name", c[2])
						.put("leaf", Boolean.parseBoolean(c[3])));
			}
		}
		return new JSONObject().put("httpStatus", content.length() > 0 ? 1 : 0).put("content", content);
	}
}
