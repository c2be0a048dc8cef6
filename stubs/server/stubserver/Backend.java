/*
 * Stand-in for the app's backend servers (not the real ones): one small JDK HttpServer on loopback that
 * answers the form-posted "cmd" requests under /posp/{webapp,financing,shop,t0,quickpay,invite,online,
 * weixin,mission}, serves the /appweb pages and the files it keeps (photos, vouchers, banners), and plays the
 * ISO8583 host at /epay-app-v1 (IsoHost). It keeps in memory what the app writes, so a later read shows it.
 * Run on its own: java stubserver.Backend [port]   (default 18080, the port of the shipped config).
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

	/** One cmd: reads the form fields (and uploaded files) and answers the envelope {success, message, data}. */
	public interface Cmd {
		JSONObject run(Request r) throws Exception;
	}

	/** A received request: which service (webapp, shop, ...), which cmd, its fields and files. */
	public static class Request {
		public final String service;
		public final Map<String, String> fields;
		public final Map<String, byte[]> files;

		Request(String service, Map<String, String> fields, Map<String, byte[]> files) {
			this.service = service;
			this.fields = fields;
			this.files = files;
		}

		public String get(String key) {
			return fields.get(key);
		}

		public String cmd() {
			return fields.get("cmd");
		}
	}

	final Map<String, Cmd> cmds = new HashMap<>();
	/** Every cmd request received, in order; tests read what the app sent. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	/** Files served under /files/NAME (uploads, vouchers, images). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final State state = new State();
	private final HttpServer server;

	public Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/posp/", this::handleCmd);
		server.createContext("/files/", this::handleFile);
		server.createContext("/appweb/", this::handlePage);
		server.createContext("/epay-app-v1", new IsoHost(this));
		server.setExecutor(Executors.newCachedThreadPool());
		Accounts.register(this);
		Devices.register(this);
		Wallet.register(this);
		MainScreen.register(this);
		Merchants.register(this);
		Financing.register(this);
		Shop.register(this);
		Income.register(this);
		Payment.register(this);
		Trades.register(this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("backend stand-in on http://127.0.0.1:" + b.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a cmd under its service, e.g. on("webapp", "login", r -> ...). */
	public void on(String service, String cmd, Cmd c) {
		cmds.put(service + "/" + cmd, c);
	}

	/** The last request of a cmd, or null. */
	public Request last(String cmd) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (cmd.equals(requests.get(i).cmd()))
					return requests.get(i);
		}
		return null;
	}

	public static JSONObject ok(Object data) {
		JSONObject o = new JSONObject(true);
		o.put("success", true);
		o.put("message", "操作成功");
		o.put("data", data);
		return o;
	}

	public static JSONObject fail(String message) {
		JSONObject o = new JSONObject(true);
		o.put("success", false);
		o.put("message", message);
		o.put("data", null);
		return o;
	}

	private void handleCmd(HttpExchange ex) throws IOException {
		String service = ex.getRequestURI().getPath().substring("/posp/".length());
		Request r = new Request(service, new LinkedHashMap<>(), new LinkedHashMap<>());
		readBody(ex, r);
		requests.add(r);
		Cmd c = cmds.get(service + "/" + r.cmd());
		JSONObject reply;
		try {
			reply = c == null ? fail("unknown cmd " + r.cmd()) : c.run(r);
		} catch (Exception e) {
			reply = fail(e.toString());
		}
		if (reply.get("html") != null) { // a page (the shop's goods page), not a cmd reply
			send(ex, 200, "text/html;charset=UTF-8", reply.getString("html").getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/json;charset=UTF-8",
				com.alibaba.fastjson.JSON.toJSONString(reply, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)
						.getBytes(StandardCharsets.UTF_8));
	}

	private void handleFile(HttpExchange ex) throws IOException {
		byte[] b = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		if (b == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/octet-stream", b);
	}

	/** Answers a path under /appweb/ with a cmd's JSON instead of the plain page (the banner list). */
	public void page(String path, Cmd c) {
		cmds.put(path, c);
	}

	private void handlePage(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (cmds.containsKey(path)) {
			Request r = new Request("appweb", new LinkedHashMap<>(), new LinkedHashMap<>());
			readBody(ex, r);
			JSONObject reply;
			try {
				reply = cmds.get(path).run(r);
			} catch (Exception e) {
				reply = fail(e.toString());
			}
			if (reply.get("image") != null) { // an image (a voucher)
				send(ex, 200, "image/png", (byte[]) reply.get("image"));
				return;
			}
			if (reply.get("html") != null) { // a page of its own (the mission page)
				send(ex, 200, "text/html;charset=UTF-8", reply.getString("html").getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/json;charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<html><body><h3>" + path + "</h3></body></html>";
		send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/** Reads a url-encoded or multipart/form-data body (and the query string) into the request. */
	static void readBody(HttpExchange ex, Request r) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, r.fields);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			parseMultipart(body, boundary.getBytes(StandardCharsets.ISO_8859_1), r);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), r.fields);
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] body, byte[] boundary, Request r) {
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, headEnd);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name");
			if (head.contains("filename="))
				r.files.put(name, content);
			else
				r.fields.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0)
			i = head.indexOf(";" + key + "=\"");
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
