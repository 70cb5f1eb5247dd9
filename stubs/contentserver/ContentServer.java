/*
 * Stand-in for the app's content server, which cannot be had: a small local HTTP server
 * answering the app's /api/ calls from data.json and serving placeholder.png for media and images.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {
	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final JSONObject data;
	private final byte[] placeholder;
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new SecureRandom();

	public ContentServer(int port, File dataFile) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
			JSONArray a = data.getJSONArray("accounts");
			for (int i = 0; i < a.length(); i++)
				accounts.put(a.getJSONObject(i).getString("mobile"), a.getJSONObject(i));
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
		placeholder = Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), "placeholder.png").toPath());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	public synchronized void grantRole(String mobile, String name, String auth, String expiryDate) {
		JSONObject acc = accounts.get(mobile);
		if (acc == null) throw new IllegalArgumentException("unknown mobile " + mobile);
		try {
			acc.getJSONArray("roles").put(new JSONObject().put("name", name).put("expiry_date", expiryDate).put("auth", auth));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		if (path.startsWith("/media/") || path.startsWith("/image/")) {
			type = path.endsWith(".png") || path.endsWith(".jpg") ? "image/png" : "application/octet-stream";
			body = placeholder;
		} else {
			Object r = null;
			try {
				if (path.startsWith("/api/")) {
					String host = ex.getRequestHeaders().getFirst("Host");
					r = api(path.substring(5), params(ex), "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + "/");
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
			}
			if (r == null && status == 200) status = 404;
			if (status != 200) type = "text/plain; charset=utf-8";
			body = (status == 200 ? r.toString() : status == 404 ? "Not found" : "Server error").getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		parse(ex.getRequestURI().getRawQuery(), m);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
			parse(bo.toString("UTF-8"), m);
		}
		return m;
	}

	private static void parse(String s, Map<String, String> m) throws IOException {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private Object api(String name, Map<String, String> p, String base) throws JSONException {
		if (name.equals("vodList") || name.equals("aodList")) return list(name.substring(0, 3), p, base);
		if (name.equals("nextVod")) return next("vod", p.get("vid"), base);
		if (name.equals("nextAod")) return next("aod", p.get("aid"), base);
		JSONObject sch = data.getJSONObject("schedules");
		if (name.startsWith("current") && sch.has(name.substring(7).toLowerCase())) return current(schedule(name.substring(7).toLowerCase(), base));
		if (name.endsWith("PlayList") && sch.has(name.substring(0, name.length() - 8))) return new JSONArray(schedule(name.substring(0, name.length() - 8), base));
		if (name.equals("ads")) {
			JSONArray r = new JSONArray(), a = data.getJSONObject("ads").optJSONArray(p.get("type"));
			for (int i = 0; a != null && i < a.length(); i++)
				r.put(new JSONObject().put("small", base + a.getString(i)).put("big", base + a.getString(i).replace("_small.", "_big.")));
			return r;
		}
		if (name.equals("categories")) {
			JSONArray a = data.getJSONObject("categories").optJSONArray(p.get("type"));
			return a == null ? new JSONArray() : a;
		}
		if (name.equals("login")) return login(p.get("mobile"), p.get("password"));
		if (name.equals("userInfo")) return userInfo(p.get("token"));
		if (name.equals("onlineNumber")) return onlineNumber();
		if (name.equals("sendCode")) return sendCode(p.get("mobile"));
		if (name.equals("setPassword")) return setPassword(p.get("mobile"), p.get("code"), p.get("newpass"));
		return null;
	}

	private List<JSONObject> items(String type, String base) throws JSONException {
		JSONArray a = data.getJSONArray(type);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONArray r = a.getJSONArray(i);
			l.add(new JSONObject().put(type.charAt(0) + "id", r.getInt(0)).put("cid", r.getInt(1)).put("title", r.getString(2))
					.put("path", base + r.getString(4)).put("timelength", r.getInt(3)).put("ad", r.getString(5)));
		}
		final String key = type.charAt(0) + "id";
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt(key) - b.optInt(key);
			}
		});
		return l;
	}

	private JSONArray list(String type, Map<String, String> p, String base) throws JSONException {
		String cid = p.get("cid"), kw = p.get("keywords").toLowerCase();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : items(type, base))
			if ((cid.isEmpty() || cid.equals(String.valueOf(o.getInt("cid")))) && o.getString("title").toLowerCase().contains(kw)) l.add(o);
		int limit = toInt(p.get("limit"), 0), from = Math.min(Math.max(toInt(p.get("offset"), 0), 0), l.size());
		return new JSONArray(l.subList(from, limit > 0 ? Math.min(l.size(), from + limit) : l.size()));
	}

	private JSONObject next(String type, String id, String base) throws JSONException {
		List<JSONObject> l = items(type, base);
		int cur = toInt(id, Integer.MAX_VALUE);
		for (JSONObject o : l)
			if (o.getInt(type.charAt(0) + "id") > cur) return o;
		return l.isEmpty() ? new JSONObject() : l.get(0);
	}

	private List<JSONObject> schedule(String channel, String base) throws JSONException {
		JSONArray a = data.getJSONObject("schedules").getJSONArray(channel);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONArray r = a.getJSONArray(i);
			l.add(new JSONObject().put("title", r.getString(2)).put("path", base + r.getString(3)).put("starttime", r.getString(0))
					.put("timelength", r.getInt(1)).put("ad", r.getString(4)));
		}
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("starttime").compareTo(b.optString("starttime"));
			}
		});
		return l;
	}

	private static JSONObject current(List<JSONObject> l) throws JSONException {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		for (JSONObject o : l) {
			String[] t = o.getString("starttime").split(":");
			int start = Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60;
			if ((now - start + 86400) % 86400 < o.getInt("timelength")) return o;
		}
		return new JSONObject();
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static JSONObject result(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("ok", ok).put("msg", msg);
	}

	private synchronized String login(String mobile, String password) throws JSONException {
		JSONObject acc = accounts.get(mobile);
		if (acc == null || !acc.getString("password").equals(password)) return result(false, "手机号或密码错误").toString();
		String token = UUID.randomUUID().toString();
		tokens.put(token, mobile);
		return result(true, "登录成功").put("data", token).toString();
	}

	private synchronized String userInfo(String token) throws JSONException {
		JSONObject acc = accounts.get(tokens.get(token));
		if (acc == null) return result(false, "请先登录").toString();
		return new JSONObject().put("ok", true).put("username", acc.getString("username")).put("email", acc.getString("email"))
				.put("roleinfo", acc.getJSONArray("roles")).toString();
	}

	private synchronized String onlineNumber() throws JSONException {
		return new JSONObject().put("online", tokens.size()).toString();
	}

	private synchronized String sendCode(String mobile) throws JSONException {
		if (!accounts.containsKey(mobile)) return result(false, "该手机号未注册").toString();
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		return result(true, "发送成功").toString();
	}

	private synchronized String setPassword(String mobile, String code, String newpass) throws JSONException {
		if (code.isEmpty() || !code.equals(codes.get(mobile))) return result(false, "验证码错误").toString();
		accounts.get(mobile).put("password", newpass);
		codes.remove(mobile);
		return result(true, "密码修改成功").toString();
	}

	public static void main(String[] args) throws IOException {
		ContentServer s = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/contentserver/data.json"));
		s.start();
		System.out.println("Content server on http://127.0.0.1:" + s.getPort() + "/");
	}
}
