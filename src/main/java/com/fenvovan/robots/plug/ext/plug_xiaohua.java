/*
 * Answers a command with a joke fetched over HTTP, or with help or usage text. init must run
 * first: it opens a SharedPreferences file named after the class's simple name, fills the setting
 * map from it, and writes the map straight back. out trims the command: an empty one fetches text
 * through GetText and prefixes the sender's nick, "帮助" returns the help text, and anything else
 * returns a usage hint.
 */
package com.fenvovan.robots.plug.ext;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvovan.robots.plug.Plug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class plug_xiaohua implements Plug {
	private Context context;
	private SharedPreferences user;
	public final static int versionCode = 0;
	public final static String versionName = "1.0";
	public String plugclassname;
	private String name = "笑话";
	/**
	 * Keys carry a type prefix that SaveSetting uses to choose the editor method, so each value
	 * must match its prefix's type or the cast there throws ClassCastException.
	 */
	LinkedHashMap<String, Object> setting = new LinkedHashMap<String, Object>();

	public void init(Context context) {
		this.context = context;
		plugclassname = this.getClass().getSimpleName();
		user = context.getSharedPreferences(plugclassname,
				Context.MODE_PRIVATE);
		initSql();
		LoadSetting();
	}

	private void initSql() {
	}

	/**
	 * Returns the whole body as one string with line breaks dropped, because readLine strips them;
	 * any exception, such as a 20-second connect timeout or an error status, yields null, which
	 * out turns into a retry message.
	 */
	private String GetText(String http_url) {
		StringBuffer str = new StringBuffer(); // 用于拼接读取到的内容
		HttpURLConnection con = null;
		try {
			URL url = new URL(http_url);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(20000);
			con.setRequestMethod("GET");
			con.addRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.addRequestProperty("Accept-Language",
					"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			con.addRequestProperty("Cache-Control", "no-cache");
			con.connect();
			InputStream ins = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(ins,
					"UTF-8"));
			String input = null;
			while ((input = br.readLine()) != null) {
				str.append(input);
			}
			con.disconnect();
			// Clearing con stops the finally block from disconnecting a second time; on an
			// exception con is still set, so finally disconnects it.
			con = null;
			br.close();
			return str.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	@Override
	public String out(HashMap<String, Object> senderInfo, String comm) {
		String nick = (String) senderInfo.get("nick");
		if (nick == null) {
			// Falls back to the uin entry when the sender has no nick.
			nick = (String) senderInfo.get("uin");
		}
		// Whitespace-only input trims to empty and so fetches a joke.
		comm = comm.trim();
		if (comm.equals("")) {
			String res = GetText("http://robot-host.example/robot/xiaohua.php");
			if (res == null)
				return nick + "笑话没取到，请稍后再试";
			return nick + res;
		} else if (comm.equals("帮助")) {
			return getHelp();
		} else {
			return nick + "开心一笑，请发送[#笑话]";
		}
	}

	@Override
	public boolean hasCommond() {
		return true;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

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
	 * enable defaults to true; saving at once persists the defaults on first run.
	 */
	public void LoadSetting() {
		setting.put("boolean:enable",
				user.getBoolean("boolean:enable", true));
		setting.put("desc:enable",
				user.getString("desc:enable", "开启笑话插件功能"));
		setting.put("istring:verify", user.getString("istring:verify",
				""));
		SaveSetting();
	}

	@Override
	public void SaveSetting() {
		Iterator<String> keys = setting.keySet().iterator();
		SharedPreferences.Editor editor = user.edit();
		// Keys without a known prefix are skipped; the "istring:" and "desc:" keys are stored as
		// plain strings.
		while (keys.hasNext()) {
			String key = keys.next().toString();
			if (key.startsWith("int:")) {
				editor.putInt(key, (Integer) setting.get(key));
			} else if (key.startsWith("boolean:")) {
				editor.putBoolean(key, (Boolean) setting.get(key));
			} else if (key.startsWith("string:")) {
				editor.putString(key, (String) setting.get(key));
			} else if (key.startsWith("istring:")) {
				editor.putString(key, (String) setting.get(key));
			} else if (key.startsWith("desc:")) {
				editor.putString(key, (String) setting.get(key));
			}
		}
		editor.commit();
	}

	@Override
	public void setEnable(boolean enable) {
		// Only the map changes; nothing is stored until SaveSetting runs.
		setting.put("boolean:enable", enable);
	}

	@Override
	public String getHelp() {
		return "开心一笑，请发送[#笑话]";
	}

	@Override
	public String getTitle() {
		return "笑话大全";
	}

}
