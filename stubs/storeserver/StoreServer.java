/*
 * Stand-in for the store's server, which cannot be had here: a small working replacement that
 * answers the app's calls (shared API.md) from data kept in memory, seeded from store-data.json
 * beside it, and serves its own pictures, uploaded head photos and update package under its base
 * URL. Only the JDK's HttpServer and Gson, so it also runs outside Android.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {
	static final String PREFIX = "/convenience/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// point log types 1..7, as the app names them
	static final String[] POINT_NAMES = { "", "下单", "评价", "分享", "签到", "反馈意见", "邀请成功", "商品兑换" };

	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final String base;
	private final Random random = new Random();
	private final Map<String, byte[]> served = new HashMap<>(); // files made at run time, by path under the base URL
	private final Map<String, String> codes = new HashMap<>(); // verification codes by phone number
	private JsonObject data; // the seed, then the live state
	private int nextId = 100;

	private StoreServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
		load();
		http.createContext(PREFIX, this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static StoreServer start(int port) {
		try {
			return new StoreServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Back to the seed data: the tests start each case from it. */
	public synchronized void reset() {
		served.clear();
		codes.clear();
		nextId = 100;
		try {
			load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
		Thread.currentThread().join(); // runs until killed
	}

	// ---- seed data ----

	private void load() throws IOException {
		try (Reader r = new InputStreamReader(StoreServer.class.getResourceAsStream("/storeserver/store-data.json"), UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		data.add("feedback", new JsonArray());
		data.add("exchanges", new JsonArray());
		for (JsonObject g : list("goods"))
			url(g, "picture");
		for (JsonObject st : list("stores")) {
			url(st, "log");
			for (JsonObject g : objs(st.getAsJsonArray("goods"))) {
				url(g, "picture");
				g.addProperty("bid", s(st, "bid"));
			}
			for (JsonObject v : objs(st.getAsJsonArray("reviews")))
				v.addProperty("date", day(v.remove("d").getAsInt()));
		}
		for (JsonObject m : list("mall"))
			url(m, "picture");
		int n = 0;
		for (JsonObject a : list("ads")) {
			url(a, "img");
			String page = "<html><head><meta charset=\"utf-8\"></head><body><h2>" + s(a, "title")
					+ "</h2><img src=\"" + s(a, "img") + "\" width=\"100%\"></body></html>";
			served.put("files/ad" + ++n + ".html", page.getBytes(UTF_8));
			a.addProperty("url", base + "files/ad" + n + ".html");
		}
		for (JsonObject u : list("users"))
			url(u, "headphoto");
		for (JsonObject e : list("log"))
			seeded(e, "createDate");
		for (JsonObject e : list("notices"))
			seeded(e, "createtime");
		for (JsonObject o : list("orders")) {
			seeded(o, "created");
			o.addProperty("orderNum", s(o, "created").replaceAll("\\D", "") + s(o, "orderId"));
			JsonArray child = new JsonArray();
			BigDecimal amount = BigDecimal.ZERO;
			int counts = 0;
			for (JsonElement it : o.remove("items").getAsJsonArray()) {
				JsonObject g = goods(it.getAsJsonArray().get(0).getAsString());
				int num = it.getAsJsonArray().get(1).getAsInt();
				JsonObject c = new JsonObject();
				c.addProperty("commodityId", s(g, "id"));
				c.addProperty("name", s(g, "cname"));
				c.addProperty("commodityNum", String.valueOf(num));
				c.addProperty("price", s(g, "price"));
				c.addProperty("picture", s(g, "picture"));
				child.add(c);
				amount = amount.add(new BigDecimal(s(g, "price")).multiply(new BigDecimal(num)));
				counts += num;
			}
			o.add("childList", child);
			o.addProperty("amount", money(amount));
			o.addProperty("counts", String.valueOf(counts));
			if (!o.has("level"))
				o.addProperty("level", "0");
			if (!o.has("context"))
				o.addProperty("context", "");
		}
		JsonObject v = data.getAsJsonObject("version");
		StringBuilder pkg = new StringBuilder();
		// The package is plain-text lines served with the APK type, so unlike a real update
		// package it cannot be installed.
		for (int i = 0; i < 2000; i++)
			pkg.append("store update package ").append(s(v, "name")).append(" part ").append(i).append('\n');
		served.put("files/store" + s(v, "name") + ".apk", pkg.toString().getBytes(UTF_8));
	}

	// turns the seed's "u", "d" (days ago) and "t" (time) into userid and a date field
	private void seeded(JsonObject o, String dateKey) {
		if (o.has("u"))
			o.addProperty("userid", o.remove("u").getAsString());
		o.addProperty(dateKey, day(o.remove("d").getAsInt()) + " " + o.remove("t").getAsString());
	}

	private void url(JsonObject o, String key) {
		String v = s(o, key);
		if (!v.isEmpty() && !v.startsWith("http"))
			o.addProperty(key, base + "files/" + v);
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(PREFIX.length());
			if (path.startsWith("files/")) {
				byte[] b = served.get(path);
				if (b == null)
					try (InputStream in = StoreServer.class.getResourceAsStream("/storeserver/" + path)) {
						b = in == null ? null : in.readAllBytes();
					}
				if (b == null)
					send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
				else
					send(ex, 200, type(path), b);
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data"))
				multipart(body, ct, p, files);
			else
				form(new String(body, UTF_8), p);
			JsonObject r = call(path, p, files);
			if (r == null)
				send(ex, 404, "text/plain", ("no such call: " + path).getBytes(UTF_8));
			else
				send(ex, 200, "application/json; charset=UTF-8", r.toString().getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static String type(String path) {
		if (path.endsWith(".png"))
			return "image/png";
		if (path.endsWith(".jpg"))
			return "image/jpeg";
		if (path.endsWith(".html"))
			return "text/html; charset=UTF-8";
		return "application/vnd.android.package-archive";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> files) {
		String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), content = part.substring(h + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher m = name.matcher(head);
			if (!m.find())
				continue;
			byte[] bytes = content.getBytes(ISO_8859_1);
			if (head.contains("filename="))
				files.put(m.group(1), bytes);
			else
				p.put(m.group(1), new String(bytes, UTF_8));
		}
	}

	// ---- calls ----

	private JsonObject call(String path, Map<String, String> p, Map<String, byte[]> files) {
		JsonObject u = find("users", "userid", p.get("userId"));
		switch (path) {
		case "phoneUsers/repeat":
			return msg(find("users", "username", p.get("userName")) == null ? 0 : 1);
		case "phonePublic/verification":
		case "phonePublic/getCode":
			return code(p.getOrDefault("telephone", ""));
		case "phoneUsers/register":
			return register(p);
		case "phoneUsers/login":
			return login(p);
		case "phoneUsers/changePwd":
			return changePwd(p);
		case "phoneUsers/queryUser":
			return u == null ? msg(1) : with("user", userJson(u));
		case "phoneUsers/updateUser":
			return updateUser(u, p);
		case "phoneUsers/user_myImg":
			return upload(u, files.get("image"));
		case "phoneUsers/Sign":
			return sign(u);
		case "phonePublic/share":
			return u == null ? msg(2) : msg(dailyPoints(u, 3) ? 0 : 1);
		case "phonePublic/feedback":
			return feedback(u, p);
		case "phonePublic/querymall":
			return with("mallList", data.get("mall"));
		case "phonePublic/queryFou":
			return with("mallList", array(list("mall").subList(0, Math.min(4, list("mall").size()))));
		case "phonePublic/exchange":
			return exchange(u, p);
		case "phonePublic/queryTask":
			return queryTask(u);
		case "phonePublic/queryRecord":
			return queryRecord(u, p.get("page"));
		case "phonePublic/queryAdv":
			return with("advList", array(pickAll(list("ads"), "url", "img")));
		case "phonePublic/getVersion": {
			JsonObject v = data.getAsJsonObject("version"), r = pick(v, "number", "name");
			r.addProperty("address", base + "files/store" + s(v, "name") + ".apk");
			return r;
		}
		case "phoneUsers/newQueryBM":
			return queryStores(p);
		case "phoneUsers/queryInformation": {
			JsonObject st = find("stores", "bid", p.get("bid"));
			return with("evaList", st == null ? new JsonArray()
					: page(pickAll(objs(st.getAsJsonArray("reviews")), "star", "content", "date", "nickname"), p.get("page")));
		}
		case "phoneCommodity/queryMenu": {
			JsonObject st = find("stores", "bid", p.get("bid"));
			return with("menuList", st == null ? new JsonArray() : st.get("menu"));
		}
		case "phoneCommodity/queryGoods":
			return queryGoods(p);
		case "phoneCommodity/query":
			return queryConvenience(p);
		case "phoneCommodity/queryGoodsByName":
			return queryByName(p);
		case "phoneOrder/quickOrder":
			return quickOrder(u, p);
		case "phoneOrder/addOrder":
			return addOrder(u, p);
		case "phoneOrder/newQueryUserOrder":
			return queryOrders(u, p);
		case "phoneOrder/cancelOrder":
			return cancelOrder(find("orders", "orderId", p.get("orderId")), p.getOrDefault("reason", ""));
		case "phoneOrder/takeOrder":
			return takeOrder(find("orders", "orderId", p.get("orderId")));
		case "phoneOrder/evaluation":
			return evaluation(u, find("orders", "orderId", p.get("orderId")), p);
		case "phoneOrder/queryMessage":
			return queryMessage(u);
		case "phoneOrder/clearMessage":
			if (u == null)
				return msg(0);
			list("notices").stream().filter(e -> owns(u, e)).forEach(e -> data.getAsJsonArray("notices").remove(e));
			return msg(1);
		default:
			return null;
		}
	}

	private JsonObject code(String telephone) {
		StringBuilder c = new StringBuilder();
		for (int i = 4 + random.nextInt(3); i > 0; i--)
			c.append(random.nextInt(10));
		codes.put(telephone, c.toString());
		System.out.println("verification code for " + telephone + ": " + c); // stands in for the text message
		JsonObject r = new JsonObject();
		r.addProperty("code", c.toString());
		return r;
	}

	private JsonObject register(Map<String, String> p) {
		String name = p.get("userName"), pwd = p.get("password");
		if (blank(name) || blank(pwd) || find("users", "username", name) != null)
			return msg(1);
		JsonObject u = new JsonObject();
		u.addProperty("userid", String.valueOf(list("users").size() + 1));
		u.addProperty("username", name);
		u.addProperty("password", pwd);
		u.addProperty("review", "0");
		u.addProperty("nickname", name);
		u.addProperty("phonenum", name);
		for (String k : new String[] { "consignee", "companyaddress", "homeaddress", "headphoto" })
			u.addProperty(k, "");
		u.addProperty("balance", "0.00");
		u.addProperty("integral", "0");
		u.addProperty("countday", "0");
		data.getAsJsonArray("users").add(u);
		JsonObject ref = find("users", "username", p.get("recommended"));
		if (ref != null)
			points(ref, 6, 20);
		return msg(0);
	}

	private JsonObject login(Map<String, String> p) {
		JsonObject u = find("users", "username", p.get("userName"));
		if (u == null)
			return msg("3");
		if (!s(u, "password").equals(p.get("password")))
			return msg("1");
		if ("1".equals(s(u, "review")))
			return msg("2");
		JsonObject r = msg("0");
		r.add("user", userJson(u));
		return r;
	}

	private JsonObject changePwd(Map<String, String> p) {
		JsonObject u = find("users", "username", p.get("userName"));
		if (u == null || blank(p.get("password")))
			return msg(1);
		u.addProperty("password", p.get("password"));
		return msg(0);
	}

	private JsonObject userJson(JsonObject u) {
		JsonObject r = pick(u, "userid", "username", "nickname", "balance", "integral", "headphoto", "consignee", "phonenum",
				"companyaddress", "homeaddress");
		String last = lastSign(u);
		// the streak counts only while yesterday or today was signed
		r.addProperty("countday", last.equals(day(0)) || last.equals(day(1)) ? s(u, "countday") : "0");
		r.addProperty("sign", last.equals(day(0)) ? "1" : "0");
		return r;
	}

	private JsonObject updateUser(JsonObject u, Map<String, String> p) {
		if (u == null)
			return msg(1);
		String[][] fields = { { "nickname", "nickname" }, { "consignee", "consignee" }, { "phonenum", "phonenum" },
				{ "companyAddress", "companyaddress" }, { "homeAddress", "homeaddress" } };
		for (String[] f : fields)
			if (p.containsKey(f[0]))
				u.addProperty(f[1], p.get(f[0]));
		return msg(0);
	}

	private JsonObject upload(JsonObject u, byte[] image) {
		if (u == null || image == null || image.length == 0)
			return msg(1);
		boolean png = image.length > 4 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
		String path = "files/head" + s(u, "userid") + "_" + nextId++ + (png ? ".png" : ".jpg");
		served.put(path, image);
		u.addProperty("headphoto", base + path);
		JsonObject r = msg(0);
		r.addProperty("img", base + path);
		return r;
	}

	// ---- points ----

	private String lastSign(JsonObject u) {
		String last = "";
		for (JsonObject e : logOf(u, ""))
			if (s(e, "id").equals("4") && s(e, "createDate").compareTo(last) > 0)
				last = s(e, "createDate");
		return last.isEmpty() ? "" : last.substring(0, 10);
	}

	private JsonObject sign(JsonObject u) {
		if (u == null)
			return msg("2");
		String last = lastSign(u);
		if (last.equals(day(0)))
			return msg("1");
		int n = last.equals(day(1)) ? Integer.parseInt(s(u, "countday")) + 1 : 1;
		u.addProperty("countday", String.valueOf(n));
		points(u, 4, n >= 6 ? 30 : n * 5);
		JsonObject r = msg("0");
		r.addProperty("countDay", String.valueOf(n));
		r.addProperty("integral", s(u, "integral"));
		return r;
	}

	// +5 for the first share (3) or feedback (5) of the day
	private boolean dailyPoints(JsonObject u, int type) {
		for (JsonObject e : logOf(u, day(0)))
			if (s(e, "id").equals(String.valueOf(type)))
				return false;
		points(u, type, 5);
		return true;
	}

	private void points(JsonObject u, int type, int amount) {
		int now = Integer.parseInt(s(u, "integral")) + (type == 7 ? -amount : amount);
		u.addProperty("integral", String.valueOf(now));
		JsonObject e = new JsonObject();
		e.addProperty("userid", s(u, "userid"));
		e.addProperty("id", String.valueOf(type));
		e.addProperty("integral", String.valueOf(amount));
		e.addProperty("createDate", now());
		data.getAsJsonArray("log").add(e);
		notice(u, POINT_NAMES[type] + "，积分" + (type == 7 ? "-" : "+") + amount + "，现有积分" + now);
	}

	private List<JsonObject> logOf(JsonObject u, String dayPrefix) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject e : list("log"))
			if (owns(u, e) && s(e, "createDate").startsWith(dayPrefix))
				r.add(e);
		r.sort(Comparator.comparing((JsonObject e) -> s(e, "createDate")).reversed());
		return r;
	}

	private JsonObject feedback(JsonObject u, Map<String, String> p) {
		if (u == null || blank(p.get("content")))
			return msg(1);
		JsonObject f = new JsonObject();
		f.addProperty("userid", s(u, "userid"));
		f.addProperty("content", p.get("content"));
		f.addProperty("type", p.getOrDefault("type", ""));
		f.addProperty("createDate", now());
		data.getAsJsonArray("feedback").add(f);
		dailyPoints(u, 5);
		return msg(0);
	}

	private JsonObject exchange(JsonObject u, Map<String, String> p) {
		JsonObject item = find("mall", "id", p.get("mid"));
		if (u == null || item == null || blank(p.get("address")) || blank(p.get("contact")) || blank(p.get("number")))
			return msg(1);
		int cost = Integer.parseInt(s(item, "integra"));
		if (Integer.parseInt(s(u, "integral")) < cost)
			return msg(2);
		JsonObject x = pick(item, "name");
		x.addProperty("userid", s(u, "userid"));
		x.addProperty("mid", s(item, "id"));
		for (String k : new String[] { "address", "contact", "number" })
			x.addProperty(k, p.get(k));
		x.addProperty("createDate", now());
		data.getAsJsonArray("exchanges").add(x);
		points(u, 7, cost);
		JsonObject r = msg(0);
		r.addProperty("integral", s(u, "integral"));
		return r;
	}

	// today's tasks: how often each point type was earned today, and the points it gave
	private JsonObject queryTask(JsonObject u) {
		JsonArray tasks = new JsonArray();
		List<JsonObject> today = u == null ? List.of() : logOf(u, day(0));
		for (int t = 1; t <= 7; t++) {
			int amount = 0, sum = 0;
			for (JsonObject e : today)
				if (s(e, "id").equals(String.valueOf(t))) {
					amount++;
					sum += Integer.parseInt(s(e, "integral"));
				}
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(t));
			o.addProperty("amount", String.valueOf(amount));
			o.addProperty("sum", String.valueOf(sum));
			tasks.add(o);
		}
		return with("taskList", tasks);
	}

	// one day of the log per call, newest day first; page is the day to show, the answer's page the next older one
	private JsonObject queryRecord(JsonObject u, String page) {
		List<JsonObject> all = u == null ? List.of() : logOf(u, "");
		List<String> days = new ArrayList<>();
		for (JsonObject e : all)
			if (!days.contains(s(e, "createDate").substring(0, 10)))
				days.add(s(e, "createDate").substring(0, 10));
		String day = blank(page) ? (days.isEmpty() ? "" : days.get(0)) : page;
		JsonArray logs = new JsonArray();
		for (JsonObject e : all)
			if (!day.isEmpty() && s(e, "createDate").startsWith(day))
				logs.add(pick(e, "id", "integral", "createDate"));
		JsonObject r = with("logList", logs);
		int i = days.indexOf(day);
		if (i >= 0 && i + 1 < days.size())
			r.addProperty("page", days.get(i + 1));
		return r;
	}

	// ---- stores and goods ----

	private JsonObject queryStores(Map<String, String> p) {
		String type = p.getOrDefault("type", "0");
		boolean byDistance = "1".equals(p.get("sort"));
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject st : list("stores"))
			if (type.isEmpty() || type.equals("0") || type.equals(s(st, "type"))) {
				JsonObject o = pick(st, "bid", "nickname", "log", "qisong", "star", "businessHours", "operatingstate", "full",
						"reduce", "couns", "balance");
				o.addProperty("distance", distance(st, p));
				found.add(o);
			}
		Comparator<JsonObject> open = Comparator.comparing((JsonObject o) -> s(o, "operatingstate"));
		found.sort(byDistance ? open.thenComparingLong((JsonObject o) -> Long.parseLong(s(o, "distance")))
				: open.thenComparingDouble((JsonObject o) -> -Double.parseDouble(s(o, "star"))));
		return with("busList", array(found));
	}

	// metres from the given longitude/latitude to the store; 0 without a usable position
	private static String distance(JsonObject st, Map<String, String> p) {
		try {
			double lat1 = Math.toRadians(Double.parseDouble(p.get("latitude")));
			double lat2 = Math.toRadians(st.get("latitude").getAsDouble());
			double dLon = Math.toRadians(st.get("longitude").getAsDouble() - Double.parseDouble(p.get("longitude")));
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			return String.valueOf(Math.round(12742000 * Math.asin(Math.sqrt(a))));
		} catch (RuntimeException e) {
			return "0";
		}
	}

	private JsonObject queryGoods(Map<String, String> p) {
		JsonObject st = find("stores", "bid", p.get("bid"));
		List<JsonObject> found = new ArrayList<>();
		if (st != null)
			for (JsonObject g : objs(st.getAsJsonArray("goods")))
				if (blank(p.get("childtype")) || p.get("childtype").equals(s(g, "menu")))
					found.add(g);
		if (blank(p.get("childtype"))) { // best sellers
			found.sort(Comparator.comparingInt((JsonObject g) -> -Integer.parseInt(s(g, "num"))));
			found = found.subList(0, Math.min(10, found.size()));
		}
		return with("goodsList", array(pickAll(found, "id", "cname", "num", "picture", "price")));
	}

	// the convenience store: type = category 1..7, childtype = category*100 + sub-category
	private JsonObject queryConvenience(Map<String, String> p) {
		String type = p.get("type"), child = p.get("childtype"), name = p.get("name");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject g : list("goods")) {
			int ct = g.get("childtype").getAsInt();
			if (!blank(child)) {
				int c = Integer.parseInt(child);
				if (c % 100 == 0 ? ct / 100 != c / 100 : ct != c)
					continue;
			} else if (!blank(type) && ct / 100 != Integer.parseInt(type))
				continue;
			if (!blank(name) && !s(g, "cname").contains(name))
				continue;
			found.add(g);
		}
		JsonObject r = with("goodsList", page(pickAll(found, "id", "cname", "num", "picture", "price"), p.get("page")));
		r.add("send", data.getAsJsonObject("convenience").get("send"));
		return r;
	}

	private JsonObject queryByName(Map<String, String> p) {
		String name = p.getOrDefault("name", "");
		List<JsonObject> goods = new ArrayList<>();
		JsonArray stores = new JsonArray();
		for (JsonObject st : list("stores")) {
			JsonObject info = pick(st, "bid", "nickname", "qisong", "operatingstate", "full", "reduce");
			if (!name.isEmpty() && s(st, "nickname").contains(name)) {
				JsonObject o = info.deepCopy();
				o.addProperty("discount", s(st, "reduce"));
				stores.add(o);
			}
			info.addProperty("distance", distance(st, p));
			for (JsonObject g : objs(st.getAsJsonArray("goods")))
				if (!name.isEmpty() && s(g, "cname").contains(name)) {
					JsonObject o = pick(g, "id", "cname", "num", "picture", "price");
					info.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
					goods.add(o);
				}
		}
		JsonObject r = new JsonObject();
		r.addProperty("code", 200);
		r.add("goodsList", page(goods, p.get("page")));
		r.add("storeList", stores);
		return r;
	}

	// ---- orders ----

	private JsonObject newOrder(JsonObject u, String bid, String quickType, Map<String, String> p) {
		JsonObject o = new JsonObject();
		String id = String.valueOf(nextId++), created = now();
		o.addProperty("orderId", id);
		o.addProperty("orderNum", created.replaceAll("\\D", "") + id);
		o.addProperty("userid", s(u, "userid"));
		o.addProperty("bid", bid);
		o.addProperty("quickType", quickType);
		o.addProperty("status", "0");
		o.addProperty("level", "0");
		o.addProperty("context", "");
		o.addProperty("created", created);
		for (String k : new String[] { "receipt", "number", "address", "remarks", "longitude", "latitude" })
			if (p.containsKey(k))
				o.addProperty(k, p.get(k));
		data.getAsJsonArray("orders").add(o);
		return o;
	}

	private JsonObject quickOrder(JsonObject u, Map<String, String> p) {
		if (u == null || blank(p.get("remarks")) || blank(p.get("address")))
			return msg(1);
		JsonObject o = newOrder(u, "", "0", p);
		o.add("childList", new JsonArray());
		o.addProperty("amount", "0.00");
		o.addProperty("counts", "0");
		notice(u, "您的快捷订单" + s(o, "orderNum") + "已提交，等待商家接单");
		return msg(0);
	}

	private JsonObject addOrder(JsonObject u, Map<String, String> p) {
		String bid = p.getOrDefault("bid", ""), pay = p.get("payment");
		JsonObject st = find("stores", "bid", bid);
		JsonArray goods;
		BigDecimal amount;
		int counts = 0;
		try {
			goods = JsonParser.parseString(p.get("goods")).getAsJsonArray();
			amount = new BigDecimal(p.get("amount"));
			for (JsonElement g : goods)
				counts += Integer.parseInt(s(g.getAsJsonObject(), "commodityNum"));
		} catch (RuntimeException e) {
			return msg(1);
		}
		if (u == null || goods.size() == 0 || amount.signum() < 0 || !("1".equals(pay) || "4".equals(pay)) || blank(p.get("address"))
				|| !bid.isEmpty() && (st == null || "1".equals(s(st, "operatingstate"))))
			return msg(1);
		if ("1".equals(pay)) {
			BigDecimal balance = new BigDecimal(s(u, "balance"));
			if (balance.compareTo(amount) < 0)
				return msg(2);
			u.addProperty("balance", money(balance.subtract(amount)));
		}
		JsonObject o = newOrder(u, bid, "1", p);
		o.addProperty("payment", pay);
		o.addProperty("amount", money(amount));
		o.addProperty("counts", blank(p.get("counts")) ? String.valueOf(counts) : p.get("counts"));
		o.add("childList", goods);
		notice(u, "您的订单" + s(o, "orderNum") + "已提交，等待商家接单");
		return msg(0);
	}

	private JsonObject queryOrders(JsonObject u, Map<String, String> p) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject o : list("orders"))
			if (u != null && owns(u, o) && (blank(p.get("status")) || p.get("status").equals(s(o, "status"))))
				found.add(o);
		found.sort(Comparator.comparing((JsonObject o) -> s(o, "created")).thenComparingInt(o -> Integer.parseInt(s(o, "orderId")))
				.reversed());
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : found) {
			JsonObject r = pick(o, "orderId", "orderNum", "amount", "counts", "payment", "status", "quickType", "level", "context",
					"remarks", "childList");
			JsonObject st = find("stores", "bid", s(o, "bid"));
			r.addProperty("nickname", st == null ? s(data.getAsJsonObject("convenience"), "name") : s(st, "nickname"));
			r.addProperty("type", "1".equals(s(o, "payment")) ? "0" : "1"); // 0 paid online, 1 paid on delivery
			out.add(r);
		}
		return with("orderList", page(out, p.get("page")));
	}

	private JsonObject cancelOrder(JsonObject o, String reason) {
		if (o == null)
			return msg(1);
		JsonObject u = find("users", "userid", s(o, "userid"));
		switch (s(o, "status")) {
		case "0":
			o.addProperty("status", "4");
			if ("1".equals(s(o, "payment"))) // paid from the balance: refunded
				u.addProperty("balance", money(new BigDecimal(s(u, "balance")).add(new BigDecimal(s(o, "amount")))));
			notice(u, "您的订单" + s(o, "orderNum") + "已取消");
			return msg(0);
		case "1": // the store has it on the way: the request waits for the store
			o.addProperty("reason", reason);
			notice(u, "您的订单" + s(o, "orderNum") + "取消申请已提交：" + reason);
			return msg(0);
		case "2":
		case "3":
			return msg(2);
		default:
			return msg(1);
		}
	}

	private JsonObject takeOrder(JsonObject o) {
		if (o == null)
			return msg(1);
		if (!"1".equals(s(o, "status")))
			return msg(2);
		o.addProperty("status", "2");
		JsonObject u = find("users", "userid", s(o, "userid"));
		notice(u, "您的订单" + s(o, "orderNum") + "已确认收货，欢迎评价");
		points(u, 1, 10);
		return msg(0);
	}

	private JsonObject evaluation(JsonObject u, JsonObject o, Map<String, String> p) {
		int level;
		try {
			level = Integer.parseInt(p.get("level"));
		} catch (NumberFormatException e) {
			return msg(1);
		}
		if (u == null || o == null || !owns(u, o) || !"2".equals(s(o, "status")) || level < 1 || level > 5)
			return msg(1);
		String content = p.getOrDefault("content", "");
		o.addProperty("status", "3");
		o.addProperty("level", String.valueOf(level));
		o.addProperty("context", content);
		JsonObject st = find("stores", "bid", s(o, "bid"));
		if (st != null) {
			JsonObject v = new JsonObject();
			v.addProperty("star", String.valueOf(level));
			v.addProperty("content", content);
			v.addProperty("date", day(0));
			v.addProperty("nickname", blank(s(u, "nickname")) ? s(u, "username") : s(u, "nickname"));
			JsonArray reviews = new JsonArray();
			reviews.add(v);
			reviews.addAll(st.getAsJsonArray("reviews"));
			st.add("reviews", reviews);
		}
		notice(u, "您已评价订单" + s(o, "orderNum"));
		points(u, 2, 5);
		return msg(0);
	}

	// ---- notices ----

	private void notice(JsonObject u, String text) {
		JsonObject n = new JsonObject();
		n.addProperty("userid", s(u, "userid"));
		n.addProperty("message", text);
		n.addProperty("createtime", now());
		data.getAsJsonArray("notices").add(n);
	}

	private JsonObject queryMessage(JsonObject u) {
		List<JsonObject> found = new ArrayList<>();
		List<JsonObject> all = list("notices");
		for (int i = all.size() - 1; i >= 0; i--)
			if (u != null && owns(u, all.get(i)))
				found.add(all.get(i));
		found.sort(Comparator.comparing((JsonObject n) -> s(n, "createtime")).reversed());
		return with("notices", array(pickAll(found, "message", "createtime")));
	}

	// ---- helpers ----

	private List<JsonObject> list(String name) {
		return objs(data.getAsJsonArray(name));
	}

	private static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : a)
			r.add(e.getAsJsonObject());
		return r;
	}

	private JsonObject find(String name, String key, String value) {
		if (value == null)
			return null;
		for (JsonObject o : list(name))
			if (value.equals(s(o, key)))
				return o;
		return null;
	}

	private JsonObject goods(String id) {
		JsonObject g = find("goods", "id", id);
		for (JsonObject st : list("stores"))
			for (JsonObject t : objs(st.getAsJsonArray("goods")))
				if (g == null && s(t, "id").equals(id))
					g = t;
		return g;
	}

	private static boolean owns(JsonObject u, JsonObject o) {
		return s(u, "userid").equals(s(o, "userid"));
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static JsonObject msg(Object m) {
		JsonObject r = new JsonObject();
		if (m instanceof String)
			r.addProperty("message", (String) m);
		else
			r.addProperty("message", (Number) m);
		return r;
	}

	private static JsonObject with(String key, JsonElement value) {
		JsonObject r = new JsonObject();
		r.add(key, value);
		return r;
	}

	private static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys)
			if (o.has(k))
				r.add(k, o.get(k).deepCopy());
		return r;
	}

	private static List<JsonObject> pickAll(List<JsonObject> list, String... keys) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject o : list)
			r.add(pick(o, keys));
		return r;
	}

	private static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	// 10 a page, pages counted from 1
	private static JsonArray page(List<JsonObject> list, String page) {
		int n;
		try {
			n = Math.max(Integer.parseInt(page), 1);
		} catch (NumberFormatException e) {
			n = 1;
		}
		return array(list.subList(Math.min((n - 1) * 10, list.size()), Math.min(n * 10, list.size())));
	}

	private static String money(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).toString();
	}
}
