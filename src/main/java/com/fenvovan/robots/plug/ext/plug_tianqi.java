/*
 * Answers a chat command with the current weather for a named city, as a pluggable bot extension.
 * init opens a per-class SharedPreferences store and loads settings from it, so it must run before
 * out, GetSetting or SaveSetting. out builds a query URL from the command text, fetches it through
 * GetText, parses the JSON reply and formats the high and low temperatures and conditions,
 * prefixed with the sender's nick. Settings live in an ordered map whose key prefixes decide how
 * each value is persisted.
 */
package com.fenvovan.robots.plug.ext;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvovan.robots.plug.Plug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class plug_tianqi implements Plug {
	public static final int versionCode = 0;
	public static final String versionName = "1.0";

	@SuppressWarnings("unused")
	private Context context;
	public String plugclassname;
	private String name = "天气";

	@SuppressWarnings("unused")
	private void initSql() {

	}

	private SharedPreferences user;

	@Override
	public void init(Context con) {
		context = con;
		plugclassname = getClass().getSimpleName();
		// The store is named after the simple class name, so each plugin class keeps its own
		// preferences.
		user = con.getSharedPreferences(plugclassname, Context.MODE_PRIVATE);
		initSql();
		// LoadSetting reads from user, so it must come after user is assigned.
		LoadSetting();
		return;
	}

	/**
	 * Returns the response body as a string, or null if any step throws, since the catch below
	 * swallows every exception.
	 */
	private String GetText(String http_url) {
		StringBuffer result = new StringBuffer();
		HttpURLConnection con = null;
		String ret = null;
		try {
			URL url = new URL(http_url);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(20000);
			con.setRequestMethod("GET");
			con.addRequestProperty("Referer", "http://www.weather.com.cn");
			con.addRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.addRequestProperty("Accept-Language",
					"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			con.addRequestProperty("Cache-Control", "no-cache");
			con.addRequestProperty("Accept-Charset", "UTF-8;");
			con.addRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:30.0) Gecko/20100101 Firefox/30.0");
			con.addRequestProperty("Connection", "keep-alive");
			con.connect();
			InputStream ins = con.getInputStream();

			// A gzip-encoded body is fully inflated into memory and decoded as UTF-8; any other
			// body is read line by line with line breaks dropped.
			if (con.getHeaderField("Content-Encoding") != null
					&& con.getHeaderField("Content-Encoding").equals("gzip")) {
				GZIPInputStream gzip = new GZIPInputStream(ins);
				byte[] buf = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int num = 0;
				while ((num = gzip.read(buf, 0, buf.length)) != -1) {
					baos.write(buf, 0, num);
				}
				byte[] b = baos.toByteArray();
				baos.flush();
				baos.close();
				gzip.close();
				ins.close();
				ret = new String(b, "UTF-8").trim();
				// This early return still passes through finally, which disconnects the
				// connection.
				return ret;
			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						ins, "UTF-8"));
				String input;
				while ((input = br.readLine()) != null) {
					result.append(input);
				}
				con.disconnect();
				// Nulling con keeps finally from disconnecting a second time.
				con = null;
				br.close();
				ret = result.toString();
			}

		} catch (Exception e) {
		} finally {
			if (con != null)
				con.disconnect();
		}
		return ret;
	}

	@Override
	public String out(HashMap<String, Object> senderinfo, String comm) {
		String reply = new String();
		// The "uin" value stands in when no "nick" is present; both casts fail if the map holds a
		// non-String there.
		String nick = (String) senderinfo.get("nick");
		if (nick == null) {
			nick = (String) senderinfo.get("uin");
		}

		comm = comm.trim();
		if (comm.equals("")) {
			reply = nick + "城市名称未指定，查询天气状况，请输入[#天气 城市名称]";
		} else if (comm.equals("帮助")) {
			return getHelp();
		} else {
			try {
				String weather;
				String url = "http://weather-robot.example/robot/weather.php?city="
						+ URLEncoder.encode(comm, "utf-8");
				// A null result makes the JSONObject constructor throw, which lands in the catch
				// and yields the failure reply.
				String content = GetText(url);
				System.out.println(content);
				JSONObject jsonobject = new JSONObject(content);
				// The "weatherinfo" value is fetched as a string and parsed again as its own
				// object.
				JSONObject jsoncity = new JSONObject(
						jsonobject.getString("weatherinfo"));
				weather = "【"+jsoncity.getString("city") + " 天气情况】\n" + "最高温度:"
						+ jsoncity.getString("temp1") + "\n最低温度:"
						+ jsoncity.getString("temp2") + "\n天气："+jsoncity.getString("weather");

				reply = nick + weather;
			} catch (Exception e) {
				reply = nick + "获取天气失败，查询天气状态，主输入[#天气 城市名称]";
			}
		}
		return reply;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getDesc() {
		return "";
	}

	@Override
	public String PlugName() {
		return name;
	}

	@Override
	public String PlugAuthor() {
		return "";
	}

	@Override
	public HashMap<String, Object> GetSetting() {
		return setting;
	}

	/**
	 * LinkedHashMap keeps settings in insertion order, so SaveSetting writes them in the order
	 * LoadSetting added them.
	 */
	LinkedHashMap<String, Object> setting = new LinkedHashMap<String, Object>();

	/**
	 * Each entry falls back to its default when absent, for example enable defaults to true, and
	 * SaveSetting then writes the defaults back.
	 */
	public void LoadSetting() {
		setting.put("boolean:enable",
				user.getBoolean("boolean:enable", true));
		setting.put("desc:enable", user.getString("desc:enable", "开启天气查询功能"));	
		setting.put("istring:verify", user.getString("istring:verify", ""));
		SaveSetting();
	}

	public void SaveSetting() {
		Set<String> keys = setting.keySet();
		Iterator<String> iterate = keys.iterator();
		SharedPreferences.Editor edit = user.edit();
		while (iterate.hasNext()) {
			String key = iterate.next().toString();
			// The prefix selects the editor method, and keys with any other prefix are not
			// persisted. A value whose type doesn't match its prefix throws ClassCastException,
			// for example a String under an "int:" key.
			if (key.startsWith("int:"))
				edit.putInt(key, (int) setting.get(key));
			else if (key.startsWith("boolean:"))
				edit.putBoolean(key, (boolean) setting.get(key));
			else if (key.startsWith("string:"))
				edit.putString(key, (String) setting.get(key));
			else if (key.startsWith("istring:"))
				edit.putString(key, (String) setting.get(key));
			else if (key.startsWith("desc:"))
				edit.putString(key, (String) setting.get(key));
		}
		// commit writes synchronously and returns whether the write succeeded.
		edit.commit();
	}

	public void setEnable(boolean enable) {
		// The change stays in memory until SaveSetting is called.
		setting.put("boolean:enable", enable);
	}

	@Override
	public String getHelp() {
	return "查询全国所有城市的实时天气,发送[#天气 城市名]\n如:#天气 广州";
	}

	@Override
	public String getTitle() {
		return "天气查询";
	}

	@Override
	public boolean hasCommond() {
		return true;
	}

}
