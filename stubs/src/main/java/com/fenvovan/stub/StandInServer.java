// Stand-in for the QQ web service (login page ui.ptlogin2.qq.com, s.web2.qq.com, d.web2.qq.com,
// qun.qzone.qq.com, qinfo.clt.qq.com, face avatars) and the app maker's servers (qqrobot.example,
// chatbot.example, weather-robot.example, robot-host.example). One HTTP server on 127.0.0.1 in the
// app's JVM: start() points http.proxyHost/http.proxyPort at it, so the app's own URLs reach it and it
// answers by host and path, from its data file standin.json (beside this class) and the state the
// requests made: sessions, queued poll2 events, what the robot sent, allowed, denied, removed, renamed.
package com.fenvovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.json.*;

public class StandInServer implements HttpHandler {

	/** What the robot did. sent(): friend (to uin), group (to gid), sess (group gid, to uin); allowed(), denied()
	 * (text the reason): friend (to QQ number), group (group gid, to uin); removed(), renamed() (text the card):
	 * group number, to QQ number. */
	public static class Record {
		public final String kind, group, to, text;

		Record(String kind, Object group, Object to, String text) {
			this.kind = kind;
			this.group = group == null ? null : group.toString();
			this.to = to.toString();
			this.text = text;
		}

		public String toString() {
			return kind + " " + group + " " + to + ": " + text;
		}
	}

	private final JSONObject data, account;
	private final Map<Long, JSONObject> people = new LinkedHashMap<>();// uin -> 人；有 cat 的是好友
	private final Random rnd = new Random();
	private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
	private final Set<String> pending = new HashSet<>(), refused = new HashSet<>();
	private final Map<String, String> sigs = new HashMap<>();// 会话签名 -> gid:uin
	private final List<Record> sent = new ArrayList<>(), allowed = new ArrayList<>(),
			denied = new ArrayList<>(), removed = new ArrayList<>(), renamed = new ArrayList<>();
	private String skey, ptwebqq, vfwebqq, psessionid;
	private boolean loggedOut;
	private File jarDir;
	private HttpServer server;
	private ExecutorService pool;

	public StandInServer() {
		try {
			data = new JSONObject(new String(StandInServer.class.getResourceAsStream("standin.json").readAllBytes(), StandardCharsets.UTF_8));
			account = data.getJSONObject("account");
			JSONArray a = data.getJSONArray("people");
			for (int i = 0; i < a.length(); i++)
				people.put(a.getJSONObject(i).getLong("uin"), a.getJSONObject(i));
			a = data.getJSONArray("plugs");
			for (int i = 0; i < a.length(); i++)
				a.getJSONObject(i).put("url", "http://qqrobot.example/robot/down.php?id=" + (i + 1) + "&file=" + a.getJSONObject(i).getString("file"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		pool.shutdownNow();
	}

	/** The folder of the plug-in jars the build made; without it downloads answer 404. */
	public void setJarDir(File dir) {
		jarDir = dir;
	}

	/** From now on refuse the named call ("getvfwebqq", "login2", ...) with a non-zero retcode; "get_group_member" with 404. */
	public synchronized void refuse(String api) {
		refused.add(api);
	}

	public long qq() {
		return account.optLong("qq");
	}

	public String password() {
		return account.optString("password");
	}

	/**
	 * The friend/group list hash that test.html's getHash computes in JavaScript. Robolectric runs no
	 * JavaScript, so tests take the hash from here.
	 */
	public static String hash(String uin, String ptwebqq) {
		String s = uin + ptwebqq;
		long h = 0;
		for (int i = 0; i < s.length(); i++)
			h = (h * 31 + s.charAt(i)) % 4294967296L;
		return Long.toHexString(h).toUpperCase();
	}

	public synchronized void friendMessage(long fromUin, String text) {
		event("message", "from_uin", fromUin, "to_uin", qq(), "content", text);
	}

	public synchronized void sessMessage(long fromUin, long groupId, String text) {
		event("sess_message", "from_uin", fromUin, "to_uin", qq(), "id", groupId, "content", text);
	}

	public synchronized void groupMessage(long groupUin, long senderUin, String text) {
		JSONObject g = group(groupUin);
		event("group_message", "from_uin", g.optLong("gid"), "to_uin", qq(), "group_code", g.optLong("code"), "send_uin", senderUin, "content", text);
	}

	public synchronized void friendRequest(long account, String text) {
		pending.add("f" + account);
		event("system_message", "type", "verify_required", "from_uin", uinOf(account), "account", account, "msg", text);
	}

	public synchronized void groupJoinRequest(long groupUin, long requestUin, String text) {
		JSONObject g = group(groupUin);
		pending.add("g" + g.optLong("gid") + ":" + requestUin);
		event("sys_g_msg", "type", "group_request_join", "from_uin", g.optLong("gid"), "to_uin", qq(), "gcode", g.optLong("code"), "request_uin", requestUin, "msg", text);
	}

	public synchronized void kick() {
		event("kick_message", "reason", "您的帐号在另一地点登录，您已被迫下线。");
	}

	public synchronized List<Record> sent() {
		return new ArrayList<>(sent);
	}

	public synchronized List<Record> allowed() {
		return new ArrayList<>(allowed);
	}

	public synchronized List<Record> denied() {
		return new ArrayList<>(denied);
	}

	public synchronized List<Record> removed() {
		return new ArrayList<>(removed);
	}

	public synchronized List<Record> renamed() {
		return new ArrayList<>(renamed);
	}

	public synchronized boolean loggedOut() {
		return loggedOut;
	}

	/** Waits until the robot has sent message number index (from 0); null when the time is up. */
	public synchronized Record waitSent(int index, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (sent.size() <= index && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return sent.size() > index ? sent.get(index) : null;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			URI u = ex.getRequestURI();
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = u.getRawPath(), name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> q = form(u.getRawQuery());
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			JSONObject r = null;
			if (body.startsWith("r="))// 表单：r 是 URL 编码的 JSON
				r = (JSONObject) new JSONTokener(decode(body.substring(2).split("&")[0])).nextValue();
			else
				q.putAll(form(body));
			Object out;
			if (name.equals("poll2"))
				out = poll(r);
			else
				synchronized (this) {
					out = answer(host, path, name, q, r, ex);
				}
			byte[] b = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : b.length);
			if (out != null)
				ex.getResponseBody().write(b);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private Object answer(String host, String path, String name, Map<String, String> q, JSONObject r, HttpExchange ex) throws Exception {
		if (host.equals("ui.ptlogin2.qq.com"))
			return login(q, ex);
		if (host.matches("face\\d*\\.web\\.qq\\.com"))
			return vf(q.get("vfwebqq")) ? face(lng(q.get("uin")), ex) : null;
		if (host.equals("qun.qzone.qq.com") && name.equals("get_group_member"))
			return refused.contains(name) ? null : groupMember(q);
		if (host.equals("qinfo.clt.qq.com")) {// 删除群成员、改群名片：要 bkn 对，机器人是管理员
			JSONObject g = group(lng(q.get("gc")));
			String who = q.containsKey("ul") ? q.get("ul") : q.get("u"), uin = g == null ? null : member(g, lng(who));
			if (uin == null || !g.optBoolean("admin") || skey == null || !String.valueOf(gtk(skey)).equals(q.get("bkn")))
				return "{\"ec\":4,\"em\":\"没有权限\"}";
			if (name.equals("delete_group_member")) {
				g.getJSONObject("members").remove(uin);
				removed.add(new Record("member", g.get("num"), who, ""));
			} else
				renamed.add(new Record("card", g.get("num"), who, q.get("name")));
			return "{\"ec\":0}";
		}
		if (host.equals("s.web2.qq.com") || host.equals("d.web2.qq.com"))
			return refused.contains(name) ? err(100001) : webqq(name, q, r);
		if (host.equals("qqrobot.example"))
			return own(path, q, ex);
		if (host.equals("chatbot.example") && name.equals("test.php"))
			return data.getJSONObject("chat").optString(String.valueOf(q.get("source")).trim(), "null");
		if (host.equals("weather-robot.example") && name.equals("weather.php")) {
			JSONArray w = data.getJSONObject("weather").optJSONArray(String.valueOf(q.get("city")));
			return w == null ? new JSONObject().put("error", "没有这个城市")
					: new JSONObject().put("weatherinfo", new JSONObject().put("city", q.get("city")).put("temp1", w.get(0)).put("temp2", w.get(1)).put("weather", w.get(2)));
		}
		if (host.equals("robot-host.example") && name.equals("xiaohua.php")) {
			JSONArray j = data.getJSONArray("jokes");
			return j.getString(rnd.nextInt(j.length()));
		}
		return null;
	}

	// 登录页：GET 给表单；带 u、p 提交，密码对就给这个主机设 skey、ptwebqq
	private Object login(Map<String, String> q, HttpExchange ex) {
		String msg = "";
		if (q.containsKey("u")) {
			if (q.get("u").equals(String.valueOf(qq())) && password().equals(q.get("p"))) {
				skey = "@" + hex(10);
				ptwebqq = hex(64);
				vfwebqq = psessionid = null;
				loggedOut = false;
				ex.getResponseHeaders().add("Set-Cookie", "skey=" + skey + "; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "ptwebqq=" + ptwebqq + "; Path=/");
				return html(ex, "登录成功", qq() + " 登录成功");
			}
			msg = "帐号或密码不正确";
		}
		return html(ex, "QQ登录", msg + "<form method=\"post\" action=\"/cgi-bin/login\">QQ号码<input name=\"u\">密码<input name=\"p\" type=\"password\"><input type=\"submit\"></form>");
	}

	private Object webqq(String name, Map<String, String> q, JSONObject r) throws JSONException {
		JSONObject g, p;
		switch (name) {
		case "getvfwebqq":
			if (ptwebqq == null || !ptwebqq.equals(q.get("ptwebqq")))
				return err(100001);
			return ok(new JSONObject().put("vfwebqq", vfwebqq = hex(32)));
		case "login2":
			if (ptwebqq == null || !ptwebqq.equals(r.optString("ptwebqq")))
				return err(103);
			if (vfwebqq == null)
				vfwebqq = hex(32);
			return ok(new JSONObject().put("uin", qq()).put("port", 43000).put("psessionid", psessionid = hex(40))
					.put("vfwebqq", vfwebqq).put("status", r.optString("status")));
		case "get_user_friends2":
		case "get_group_name_list_mask2":
			if (!vf(r.optString("vfwebqq")) || !hash(String.valueOf(qq()), ptwebqq).equals(r.optString("hash")))
				return err(100001);
			return ok(name.startsWith("get_user") ? friendList() : groupList());
		case "get_friend_uin2":
		case "get_stranger_info2":
			long t = lng(q.get("tuin"));
			g = group(t);
			p = people.get(t);
			if (!vf(q.get("vfwebqq")) || ("4".equals(q.get("type")) ? g : p) == null)
				return err(100101);
			if (name.equals("get_stranger_info2"))
				return ok(new JSONObject().put("uin", t).put("nick", p.get("nick")).put("gender", p.get("gender")));
			return ok(new JSONObject().put("uiuin", "").put("account", ("4".equals(q.get("type")) ? g.get("num") : p.get("qq"))).put("uin", t));
		case "allow_added_request2":
		case "deny_added_request2":
			long acc = r.getLong("account");
			if (!vf(r.optString("vfwebqq")) || !pending.remove("f" + acc))
				return err(100001);
			if (name.startsWith("deny")) {
				denied.add(new Record("friend", null, acc, r.optString("msg")));
				return ok(new JSONObject().put("result", 0));
			}
			allowed.add(new Record("friend", null, acc, ""));
			if (people.containsKey(uinOf(acc)) && !people.get(uinOf(acc)).has("cat"))
				people.get(uinOf(acc)).put("cat", 0);
			return ok(new JSONObject().put("result1", 0).put("account", acc).put("tuin", uinOf(acc)).put("stat", 20));
		case "op_group_join_req":
			g = group(lng(q.get("group_uin")));
			String req = q.get("req_uin");
			if (!ps(q.get("psessionid")) || g == null || !g.optBoolean("admin") || !pending.remove("g" + g.get("gid") + ":" + req))
				return err(100001);
			if ("2".equals(q.get("op_type"))) {
				g.getJSONObject("members").put(req, "");
				allowed.add(new Record("group", g.get("gid"), req, ""));
			} else
				denied.add(new Record("group", g.get("gid"), req, q.get("msg")));
			return ok("ok");
		case "get_c2cmsg_sig2":
			g = group(lng(q.get("id")));
			if (!ps(q.get("psessionid")) || g == null || !g.getJSONObject("members").has(String.valueOf(q.get("to_uin"))))
				return err(100001);
			String sig = hex(32);
			sigs.put(sig, g.get("gid") + ":" + q.get("to_uin"));
			return ok(new JSONObject().put("type", 0).put("value", sig));
		case "send_buddy_msg2":
		case "send_qun_msg2":
		case "send_sess_msg2":// content 是 JSON 数组的字符串：元素0是文字，其后是字体
			String to = r.optString("to"), text = new JSONArray(r.getString("content")).getString(0);
			g = group(lng(r.optString("group_uin")));
			if (!ps(r.optString("psessionid")))
				return err(103);
			if (name.equals("send_buddy_msg2") && people.containsKey(lng(to)) && people.get(lng(to)).has("cat"))
				sent.add(new Record("friend", null, to, text));
			else if (name.equals("send_qun_msg2") && g != null)
				sent.add(new Record("group", g.get("gid"), g.get("gid"), text));
			else if (name.equals("send_sess_msg2") && sigs.containsKey(r.optString("group_sig")) && sigs.get(r.optString("group_sig")).endsWith(":" + to))
				sent.add(new Record("sess", sigs.get(r.optString("group_sig")).split(":")[0], to, text));
			else
				return err(108);
			notifyAll();
			return ok("ok");
		case "logout2":
			if (!ps(q.get("psessionid")))
				return err(103);
			skey = ptwebqq = vfwebqq = psessionid = null;
			loggedOut = true;
			return ok("ok");
		}
		return null;
	}

	// poll2：有事件就全给（同一把锁下入队的一起给），没有就等至多 1 秒，再没有答 102
	private Object poll(JSONObject r) throws Exception {
		synchronized (this) {
			if (r == null || !ps(r.optString("psessionid")))
				return err(103);
		}
		JSONObject e = events.poll(1, TimeUnit.SECONDS);
		if (e == null)
			return err(102);
		JSONArray a = new JSONArray().put(e);
		synchronized (this) {
			while ((e = events.poll()) != null)
				a.put(e);
		}
		return new JSONObject().put("retcode", 0).put("result", a);
	}

	// info 与 friends 同序（MainActivity 用同一个下标取）
	private JSONObject friendList() throws JSONException {
		JSONArray f = new JSONArray(), m = new JSONArray(), info = new JSONArray();
		for (JSONObject p : people.values())
			if (p.has("cat")) {
				f.put(new JSONObject().put("flag", 0).put("uin", p.get("uin")).put("categories", p.get("cat")));
				info.put(new JSONObject().put("flag", 0).put("nick", p.get("nick")).put("uin", p.get("uin")));
				if (p.has("mark"))
					m.put(new JSONObject().put("uin", p.get("uin")).put("markname", p.get("mark")));
			}
		return new JSONObject().put("friends", f).put("marknames", m).put("categories", data.get("categories")).put("info", info);
	}

	private JSONObject groupList() throws JSONException {
		JSONArray n = new JSONArray(), m = new JSONArray(), a = data.getJSONArray("groups");
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			n.put(new JSONObject().put("flag", 0).put("name", g.get("name")).put("gid", g.get("gid")).put("code", g.get("code")));
			if (g.has("mark"))
				m.put(new JSONObject().put("uin", g.get("gid")).put("markname", g.get("mark")));
		}
		return new JSONObject().put("gnamelist", n).put("gmarklist", m);
	}

	// qzone 的 JSONP：item 的 uin 是 QQ 号；data 对象以 {"alpha 开头，其后恰好四个字符
	private String groupMember(Map<String, String> q) throws JSONException {
		JSONObject g = group(lng(q.get("groupid")));
		if (g == null || skey == null || !String.valueOf(qq()).equals(q.get("uin")) || !String.valueOf(gtk(skey)).equals(q.get("g_tk")))
			return "_Callback({\"code\":-3000,\"message\":\"请先登录\"});\n";
		JSONArray items = new JSONArray();
		JSONObject ms = g.getJSONObject("members");
		for (Iterator<String> it = ms.keys(); it.hasNext();) {
			String uin = it.next(), role = ms.getString(uin), num = people.get(lng(uin)).getString("qq");
			items.put(new JSONObject().put("uin", lng(num)).put("nick", people.get(lng(uin)).get("nick")).put("iscreator", role.equals("creator") ? 1 : 0).put("ismanager", role.equals("manager") ? 1 : 0));
		}
		items.put(new JSONObject().put("uin", qq()).put("nick", account.get("nick")).put("iscreator", 0).put("ismanager", g.optBoolean("admin") ? 1 : 0));
		return "_Callback({\"code\":0,\"data\":{\"alpha\":0,\"count\":" + items.length() + ",\"item\":" + items + "}});\n";
	}

	// 应用自己的服务器；授权一律拒绝
	private Object own(String path, Map<String, String> q, HttpExchange ex) throws Exception {
		JSONObject up = data.getJSONObject("update");
		String apk = "http://qqrobot.example/download/" + up.getString("file");
		switch (path) {
		case "/robot/verify.php":
			return "fail";
		case "/robot/payreceve.php":
			return "ok";
		case "/robot/json.php":
			return new JSONObject().put("plug", data.get("plugs"));
		case "/robot/down.php":
			JSONObject p = data.getJSONArray("plugs").optJSONObject((int) lng(q.get("id")) - 1);
			File f = new File(String.valueOf(jarDir), String.valueOf(q.get("file")));
			if (jarDir == null || p == null || !p.getString("file").equals(q.get("file")) || !f.isFile())
				return null;
			ex.getResponseHeaders().set("Content-Type", "application/java-archive");
			return Files.readAllBytes(f.toPath());
		case "/robot/update.php":
			return new JSONObject().put("versionCode", up.get("versionCode")).put("versionName", up.get("versionName")).put("url", apk);
		case "/index.php":
			return html(ex, "QQ群机器人使用帮助", "<a href=\"" + apk + "\">下载新版 " + up.get("versionName") + "</a>");
		}
		if (!path.equals(new URL(apk).getPath()))
			return null;
		// The update download is a filler byte pattern of the configured size, not an installable
		// package, even though it is sent with the APK content type.
		byte[] b = new byte[up.getInt("size")];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7);
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		return b;
	}

	/**
	 * Every uin gets a generated 16x16 two-colour checkerboard PNG, derived from the uin, instead
	 * of that account's own avatar picture.
	 */
	private static byte[] face(long uin, HttpExchange ex) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++)
			img.setRGB(i % 16, i / 16, (i % 16 + i / 16) % 8 < 4 ? (int) (uin * 2654435761L) & 0xffffff : 0xffffff);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		return b.toByteArray();
	}

	// 入队一个 poll2 事件；content 的文字变成数组：元素0是字体，其后是文字
	private void event(String type, Object... kv) {
		try {
			JSONObject v = new JSONObject().put("msg_id", rnd.nextInt(60000));
			for (int i = 0; i < kv.length; i += 2)
				v.put((String) kv[i], !kv[i].equals("content") ? kv[i + 1]
						: new JSONArray().put(new JSONArray("[\"font\",{\"size\":10,\"color\":\"000000\",\"style\":[0,0,0],\"name\":\"宋体\"}]")).put(kv[i + 1]));
			events.add(new JSONObject().put("poll_type", type).put("value", v));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject group(long id) {
		JSONArray a = data.optJSONArray("groups");
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.optJSONObject(i);
			if (g.optLong("gid") == id || g.optLong("code") == id || g.optLong("num") == id)
				return g;
		}
		return null;
	}

	private String member(JSONObject g, long num) {
		for (Iterator<String> it = g.optJSONObject("members").keys(); it.hasNext();) {
			String uin = it.next();
			if (people.get(lng(uin)).optLong("qq") == num)
				return uin;
		}
		return null;
	}

	private long uinOf(long account) {
		for (JSONObject p : people.values())
			if (p.optLong("qq") == account)
				return p.optLong("uin");
		return account;
	}

	private boolean vf(String v) {
		return vfwebqq != null && vfwebqq.equals(v);
	}

	private boolean ps(String v) {
		return psessionid != null && psessionid.equals(v);
	}

	// g_tk、bkn：由 skey 算出
	private static int gtk(String skey) {
		int hash = 5381;
		for (int i = 0; i < skey.length(); ++i)
			hash += (hash << 5) + skey.charAt(i);
		return hash & 0x7fffffff;
	}

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("retcode", 0).put("result", result);
	}

	private static JSONObject err(int code) throws JSONException {
		return new JSONObject().put("retcode", code);
	}

	private static String html(HttpExchange ex, String title, String body) {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private String hex(int n) {
		StringBuilder s = new StringBuilder();
		while (s.length() < n)
			s.append(Integer.toHexString(rnd.nextInt(16)));
		return s.toString();
	}

	private static long lng(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&"))
			if (kv.indexOf('=') > 0)
				m.put(kv.substring(0, kv.indexOf('=')), decode(kv.substring(kv.indexOf('=') + 1)));
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
