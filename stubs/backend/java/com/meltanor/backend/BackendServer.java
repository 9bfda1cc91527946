/*
 * Stands in for the app's outside PHP backend (/fetch/app.php?a=... and /json/*.php on every host the app names),
 * as described in shared/backend-api.md. Data from backend-data.json (classpath), users and their state in memory.
 */
package com.meltanor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** 后台替身：127.0.0.1 的 80 端口（http）和 443 端口（https，需系统属性 backend.keystore）。 */
public final class BackendServer {
	/** 每个请求一行："方法 主机 路径?查询 body=表单"，经 443 来的再加 " [https]"；start() 时清空。 */
	public static final List<String> LOG = new CopyOnWriteArrayList<>();
	static final int PAGE_SIZE = 10;

	/** 一个用户和他在服务器上的状态。 */
	public static final class User {
		public String username, password, uid, head;
		/** 收藏的 num_iid，按收藏先后。 */
		public final LinkedHashSet<String> favorites = new LinkedHashSet<>();
		/** 竞猜：日期、当天已猜次数、当天是否猜中。 */
		public String guessDay;
		public int guessCount;
		public boolean guessRight;
		public boolean hongbao;
	}

	static final class Goods {
		String id, sub, fid, desc, oldprice, newprice, flags, shop;
		int order;

		boolean is(char flag) {
			return flags.indexOf(flag) >= 0;
		}
	}

	private static ServerSocket http, https;
	private static JsonObject data;
	private static final List<Goods> goods = new ArrayList<>();
	private static final Map<String, User> users = new HashMap<>();
	private static final Map<String, User> tokens = new HashMap<>();
	/** 第三方登录的用户，键为 "login_type:openid"。 */
	private static final Map<String, User> openUsers = new HashMap<>();
	private static final Map<String, byte[]> heads = new HashMap<>();
	private static int nextUid;

	private BackendServer() {
	}

	/** 读入数据、清空状态，并在 80（和有密钥库时 443）端口开始服务。 */
	public static synchronized void start() throws Exception {
		load();
		http = listen(new ServerSocket(), 80);
		String keystore = System.getProperty("backend.keystore");
		if (keystore != null) {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			// 不能用 JDK 的 SunJSSE：Robolectric 把 Conscrypt 放在第一位后，SunJSSE 的 NamedGroup 初始化会失败
			SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
			ctx.init(kmf.getKeyManagers(), null, null);
			https = listen(ctx.getServerSocketFactory().createServerSocket(), 443);
		}
	}

	/** 立即停止并释放端口。 */
	public static synchronized void stop() {
		for (ServerSocket ss : new ServerSocket[] { http, https }) {
			try {
				if (ss != null) {
					ss.close();
				}
			} catch (IOException ignored) {
			}
		}
		http = null;
		https = null;
	}

	/** 按用户名取用户（测试看状态用），没有则为 null。 */
	public static synchronized User user(String username) {
		return users.get(username);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend on 127.0.0.1:80" + (https != null ? " and :443" : ""));
		Thread.currentThread().join();
	}

	private static void load() throws Exception {
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		Map<String, String> channelOfSub = new HashMap<>();
		for (JsonElement c : data.getAsJsonArray("channels")) {
			for (JsonElement s : c.getAsJsonObject().getAsJsonArray("sub")) {
				channelOfSub.put(str(s, "fid"), str(c, "fid"));
			}
		}
		goods.clear();
		for (JsonElement e : data.getAsJsonArray("goods")) {
			JsonArray a = e.getAsJsonArray();
			Goods g = new Goods();
			g.id = a.get(0).getAsString();
			g.sub = a.get(1).getAsString();
			g.fid = channelOfSub.get(g.sub);
			g.desc = a.get(2).getAsString();
			g.oldprice = a.get(3).getAsString();
			g.newprice = a.get(4).getAsString();
			g.flags = a.get(5).getAsString();
			g.shop = a.get(6).getAsString();
			g.order = goods.size();
			goods.add(g);
		}
		LOG.clear();
		users.clear();
		tokens.clear();
		openUsers.clear();
		heads.clear();
		nextUid = 1001;
		for (JsonElement u : data.getAsJsonArray("users")) {
			newUser(str(u, "username"), str(u, "password"));
		}
	}

	private static String str(JsonElement o, String key) {
		return o.getAsJsonObject().get(key).getAsString();
	}

	private static User newUser(String username, String password) {
		User u = new User();
		u.username = username;
		u.password = password;
		u.uid = String.valueOf(nextUid++);
		u.head = "http://shop.example/img/head_default.png";
		users.put(username, u);
		return u;
	}

	private static String newToken(User u) {
		String auth = UUID.randomUUID().toString().replace("-", "");
		tokens.put(auth, u);
		return auth;
	}

	// ---- HTTP ----

	// JDK 的 HttpServer 拒绝应用用到的 "//fetch/app.php" 这种请求行，所以这里自己解析 HTTP/1.1（每连接一个请求）。
	private static ServerSocket listen(ServerSocket ss, int port) throws IOException {
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", port), 50);
		daemon(() -> {
			while (true) {
				Socket s;
				try {
					s = ss.accept();
				} catch (IOException e) {
					return;
				}
				daemon(() -> serve(s));
			}
		});
		return ss;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream os = s.getOutputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int i = h.indexOf(':');
				headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				os.flush();
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
						n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					buf.write(in.readNBytes(n));
					readLine(in);
				}
				while (!readLine(in).isEmpty()) {
				}
			} else if (headers.containsKey("content-length")) {
				buf.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
			}
			String body = buf.toString(StandardCharsets.UTF_8);
			String target = line[1];
			int q = target.indexOf('?');
			String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
			Map<String, String> p = new HashMap<>();
			parseForm(q < 0 ? null : target.substring(q + 1), p);
			String ctype = headers.get("content-type");
			if (ctype == null || !ctype.startsWith("multipart/")) {
				parseForm(body, p);
			}
			String host = headers.getOrDefault("host", "shop.example").split(":")[0];
			LOG.add(line[0] + " " + host + " " + target + " body=" + body + (s instanceof SSLSocket ? " [https]" : ""));
			byte[] out;
			String type = "application/json; charset=utf-8";
			String status = "200 OK";
			if (path.equals("/fetch/app.php") || path.startsWith("/json/")) {
				String a = path.startsWith("/json/") ? path.substring(6).replace(".php", "") : p.get("a");
				JsonObject answer;
				synchronized (BackendServer.class) {
					answer = api(a == null ? "" : a, p, host);
				}
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/head/")) {
				synchronized (BackendServer.class) {
					out = heads.get(path);
				}
				type = "image/png";
				if (out == null) {
					status = "404 Not Found";
					out = new byte[0];
				}
			} else if (path.endsWith(".apk")) {
				// Every .apk path is answered with apkLength zero bytes rather than an installable
				// package, which a real download server would send; the upgrade test relies on the
				// app rejecting and deleting this file.
				out = new byte[data.get("apkLength").getAsInt()];
				type = "application/vnd.android.package-archive";
			} else if (path.matches(".*\\.(png|jpg|gif)")) {
				out = png(path);
				type = "image/png";
			} else {
				out = ("<html><head><meta charset=\"utf-8\"><title>" + host + "</title></head><body><h1>"
						+ host + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			}
			os.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** 像 PHP 的 $_REQUEST：查询串和表单都放进来，表单在后。 */
	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** 一张纯色 PNG，颜色由路径决定。 */
	static byte[] png(String name) throws Exception {
		int w = 120, h = 120, rgb = name.hashCode() | 0x404040;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		while (!d.finished()) {
			z.write(b, 0, d.deflate(b));
		}
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, body.length);
		out.write(t);
		out.write(body);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- API ----

	/** 由键值对组成 JSON 对象：String/Number 成为属性，JsonElement 原样放入。 */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) kv[i], (Number) v);
			} else {
				o.addProperty((String) kv[i], (String) v);
			}
		}
		return o;
	}

	private static JsonObject status(boolean ok, String msg) {
		return obj("status", ok ? "success" : "error", "msg", msg);
	}

	private static JsonObject api(String a, Map<String, String> p, String host) {
		User u = tokens.get(p.get("auth"));
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(p.get("page")));
		} catch (Exception ignored) {
		}
		String today = LocalDate.now().toString();
		switch (a) {
		case "channel":
			return obj("data", data.get("channels"));
		case "get_goods": {
			String fid = p.get("fid"), kw = p.get("kw"), price = p.get("price");
			boolean onlyToday = "1".equals(p.get("today")) || "9".equals(fid);
			List<Goods> list = new ArrayList<>();
			for (Goods g : goods) {
				if (g.is('t') || onlyToday && !g.is('n')
						|| fid != null && !"9".equals(fid) && !fid.equals(g.fid) && !fid.equals(g.sub)
						|| kw != null && !g.desc.toLowerCase().contains(kw.toLowerCase())
						|| price != null && Double.parseDouble(g.newprice) > Double.parseDouble(price)) {
					continue;
				}
				list.add(g);
			}
			if ("1".equals(p.get("update"))) {
				list.sort((x, y) -> x.is('n') != y.is('n') ? (x.is('n') ? -1 : 1) : y.order - x.order);
			}
			String ad = "http://shop.example/img/ad_" + (fid == null ? "all" : fid) + ".png";
			return obj("data", obj("ad", obj("image", ad), "goods", goodsArray(pageOf(list, page), u)));
		}
		case "index": {
			JsonObject d = new JsonObject();
			if (page == 1) {
				JsonArray top1 = new JsonArray();
				for (JsonElement b : data.getAsJsonArray("banners")) {
					top1.add(obj("image", "http://meizhe.example/img/banner" + str(b, "id") + ".png",
							"url", str(b, "url"), "title", str(b, "title")));
				}
				d.add("top1", top1);
				d.add("top2", data.get("promos"));
			}
			d.add("bottom", goodsArray(pageOf(current(), page), u));
			return obj("data", d);
		}
		case "ad": {
			List<Goods> list = new ArrayList<>();
			for (JsonElement b : data.getAsJsonArray("banners")) {
				JsonObject bo = b.getAsJsonObject();
				if (str(b, "id").equals(p.get("id")) && bo.has("goods")) {
					for (JsonElement id : bo.getAsJsonArray("goods")) {
						list.add(find(id.getAsString()));
					}
				}
			}
			return obj("data", goodsArray(pageOf(list, page), u));
		}
		case "shop_list": {
			JsonObject d = new JsonObject();
			List<JsonObject> shops = new ArrayList<>();
			for (JsonElement s : data.getAsJsonArray("shops")) {
				shops.add(s.getAsJsonObject());
			}
			if (page == 1) {
				JsonArray top = new JsonArray();
				for (JsonObject s : shops) {
					top.add(obj("brand", str(s, "brand"), "brandImage", brandImage(s), "id", str(s, "id")));
				}
				d.add("top", top);
			}
			JsonArray bottom = new JsonArray();
			for (JsonObject s : pageOf(shops, page)) {
				JsonObject item = obj("data0", obj("store", str(s, "brand"), "saleContent", str(s, "saleContent"),
						"shop_type", str(s, "shop_type"), "starttime", today + " 10:00"));
				List<Goods> list = shopGoods(str(s, "id"));
				for (int i = 0; i < 3 && i < list.size(); i++) {
					item.add("data" + (i + 1), goodsJson(list.get(i), u));
				}
				bottom.add(item);
			}
			d.add("bottom", bottom);
			return obj("data", d);
		}
		case "shop":
			for (JsonElement s : data.getAsJsonArray("shops")) {
				if (str(s, "id").equals(p.get("id"))) {
					JsonObject top = obj("brand", str(s, "brand"), "brandImage", brandImage(s.getAsJsonObject()),
							"saleContent", str(s, "saleContent"));
					return obj("data", obj("top", top, "bottom", goodsArray(shopGoods(str(s, "id")), u)));
				}
			}
			return status(false, "店铺不存在");
		case "tomorrow":
		case "mryg": {
			List<Goods> list = new ArrayList<>();
			for (Goods g : goods) {
				if (g.is('t')) {
					list.add(g);
				}
			}
			return obj("data", obj("goods", goodsArray(pageOf(list, page), u)));
		}
		case "favorite": {
			if (u == null) {
				return obj("status", "error", "msg", "请先登录", "data", new JsonArray());
			}
			List<Goods> list = new ArrayList<>();
			for (String id : u.favorites) {
				list.add(0, find(id));
			}
			return obj("status", "success", "data", goodsArray(pageOf(list, page), u));
		}
		case "addfavorite": {
			if (u == null) {
				return status(false, "请先登录");
			}
			String id = p.get("num_iid");
			if (find(id) == null) {
				return status(false, "商品不存在");
			}
			if (u.favorites.remove(id)) {
				return status(true, "已取消收藏");
			}
			u.favorites.add(id);
			return status(true, "收藏成功");
		}
		case "keywords": {
			String kw = p.getOrDefault("kw", "");
			List<String> words = new ArrayList<>();
			for (JsonElement w : data.getAsJsonArray("keywords")) {
				if (w.getAsString().toLowerCase().contains(kw.toLowerCase())) {
					words.add(w.getAsString());
				}
			}
			return obj("data", String.join(",", words));
		}
		case "login": {
			User x = users.get(p.get("username"));
			if (x == null || !x.password.equals(p.get("password"))) {
				return status(false, "用户名或密码错误");
			}
			JsonObject o = status(true, "登录成功");
			o.addProperty("data", newToken(x));
			o.addProperty("uid", x.uid);
			o.addProperty("picurl", x.head);
			return o;
		}
		case "reg": {
			String name = p.getOrDefault("username", ""), pw = p.getOrDefault("password", "");
			if (name.isEmpty() || pw.isEmpty()) {
				return status(false, "用户名和密码不能为空");
			}
			if (users.containsKey(name)) {
				return status(false, "该手机号已注册");
			}
			JsonObject o = status(true, "注册成功");
			o.addProperty("head", newUser(name, pw).head);
			return o;
		}
		case "get_password":
			return users.containsKey(p.get("username")) ? status(true, "密码已通过短信发送到您的手机")
					: status(false, "该用户不存在");
		case "open_login": {
			// 按平台和平台的用户id认人，昵称只作新用户的用户名（已被占用时用 "login_type:openid"）
			String name = p.getOrDefault("username", ""), openid = p.getOrDefault("openid", "");
			if (openid.isEmpty() || p.getOrDefault("token", "").isEmpty()) {
				return status(false, "登录失败");
			}
			String key = p.get("login_type") + ":" + openid;
			User x = openUsers.get(key);
			if (x == null) {
				x = newUser(users.containsKey(name) ? key : name, UUID.randomUUID().toString());
				openUsers.put(key, x);
			}
			JsonObject o = status(true, "登录成功");
			o.addProperty("data", newToken(x));
			o.addProperty("uid", x.uid);
			return o;
		}
		case "upload_head": {
			User x = u != null ? u : users.get(p.get("username"));
			if (x == null) {
				return status(false, "请先登录");
			}
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(p.getOrDefault("image", ""));
			} catch (IllegalArgumentException e) {
				return status(false, "图片格式错误");
			}
			String path = "/head/" + x.uid + "_" + heads.size() + ".png";
			heads.put(path, img);
			x.head = "http://shop.example" + path;
			JsonObject o = status(true, "上传成功");
			o.addProperty("head", x.head);
			return o;
		}
		case "version":
			if (newer(data.get("version").getAsString(), p.getOrDefault("v", ""))) {
				return obj("data", obj("code", "1", "androidurl", "http://" + host + "/fetch/app.php?a=upgrade",
						"versiondesc", data.get("versiondesc").getAsString()));
			}
			return obj("data", obj("code", "0"));
		case "upgrade":
			return obj("newversion", data.get("versionCode"), "filelen", data.get("apkLength"),
					"feature", data.get("versiondesc").getAsString(), "apkurl", "http://" + host + "/download/meltanor.apk");
		case "cai_get":
			return obj("status", "success", "msg", "", "data", data.get("cai"));
		case "cai_check":
			if (u == null) {
				return status(false, "请先登录");
			}
			guessDay(u, today);
			if (u.guessRight) {
				return status(false, "您今天已经猜中了，请明天再来哦");
			}
			return u.guessCount < 2 ? status(true, "还有" + (2 - u.guessCount) + "次机会")
					: status(false, "您今天已经猜两次了，请明天再来哦");
		case "cai": {
			if (u == null) {
				return obj("code", 1, "msg", "请先登录");
			}
			guessDay(u, today);
			if (u.guessRight || u.guessCount >= 2) {
				return obj("code", 2, "msg", "今天的竞猜机会已用完");
			}
			double guess;
			try {
				guess = Double.parseDouble(p.getOrDefault("price", "").trim());
			} catch (NumberFormatException e) {
				return obj("code", 4, "msg", "请输入正确的价格");
			}
			u.guessCount++;
			if (guess == Double.parseDouble(str(data.get("cai"), "price"))) {
				u.guessRight = true;
				return obj("code", 0, "msg", "恭喜您猜中了");
			}
			return obj("code", 3, "msg", "很遗憾，没有猜中");
		}
		case "hongbao":
			if (u == null) {
				return status(false, "请先登录");
			}
			if (u.hongbao) {
				return status(false, "您已经领取过红包了");
			}
			u.hongbao = true;
			return status(true, "红包领取成功，将转入支付宝" + p.getOrDefault("alipay", ""));
		case "indeximg":
			return obj("newbie", obj("img0", "http://www.shop.example/img/guide0.png",
					"img1", "http://www.shop.example/img/guide1.png"));
		case "mrjc":
			return obj("word", str(data.get("cai"), "word"));
		case "mrjcpd": {
			User x = users.get(p.get("username"));
			boolean right = x != null && today.equals(x.guessDay) && x.guessRight;
			return obj("code", right ? 1 : 0);
		}
		default:
			return status(false, "未知的请求");
		}
	}

	private static void guessDay(User u, String today) {
		if (!today.equals(u.guessDay)) {
			u.guessDay = today;
			u.guessCount = 0;
			u.guessRight = false;
		}
	}

	/** 版本号逐段比较，a 比 b 新时为 true。 */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? num(x[i]) : 0, n = i < y.length ? num(y[i]) : 0;
			if (m != n) {
				return m > n;
			}
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Goods find(String id) {
		for (Goods g : goods) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		return null;
	}

	/** 今天在售的商品（不含明日预告）。 */
	private static List<Goods> current() {
		List<Goods> list = new ArrayList<>();
		for (Goods g : goods) {
			if (!g.is('t')) {
				list.add(g);
			}
		}
		return list;
	}

	private static List<Goods> shopGoods(String shop) {
		List<Goods> list = new ArrayList<>();
		for (Goods g : current()) {
			if (shop.equals(g.shop)) {
				list.add(g);
			}
		}
		return list;
	}

	private static String brandImage(JsonObject shop) {
		return "http://shop.example/img/brand" + str(shop, "id") + ".png";
	}

	private static <T> List<T> pageOf(List<T> list, int page) {
		int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
		return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
	}

	private static JsonArray goodsArray(List<Goods> list, User u) {
		JsonArray a = new JsonArray();
		for (Goods g : list) {
			a.add(goodsJson(g, u));
		}
		return a;
	}

	private static JsonObject goodsJson(Goods g, User u) {
		String discount = String.format(Locale.ROOT, "%.1f折", Double.parseDouble(g.newprice) * 10 / Double.parseDouble(g.oldprice));
		return obj("num_iid", g.id, "image", "http://shop.example/img/g" + g.id + ".png",
				"isnew", g.is('n') ? "true" : "false", "desc", g.desc, "oldprice", g.oldprice, "newprice", g.newprice,
				"discount", discount, "url", "http://shop.example/item.html?id=" + g.id, "type", g.is('p') ? "1" : "0",
				"shop_type", g.is('B') ? "B" : "C", "isexpress", g.is('e') ? "1" : "0", "over", g.is('o') ? 1 : 0,
				"addfavorite", u != null && u.favorites.contains(g.id) ? 1 : 0);
	}
}
