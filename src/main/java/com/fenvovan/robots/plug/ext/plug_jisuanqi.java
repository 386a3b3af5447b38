/*
 * A chat-robot plugin that answers arithmetic commands. out rewrites Chinese number and operator
 * words into ASCII symbols, evaluates the result with WinsonEval, and replies with the sender's
 * nick followed by the expression and its value. init must run before the other methods, because
 * it opens the class-named SharedPreferences and fills the setting map. GetSetting, setEnable and
 * SaveSetting then share that map, whose key prefixes encode each value's stored type.
 */
package com.fenvovan.robots.plug.ext;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvovan.others.QSet;
import com.fenvovan.others.WinsonEval;
import com.fenvovan.robots.plug.Plug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

public class plug_jisuanqi implements Plug {
	private String name = "计算";
	public static final String versionName = "1.0";
	public static final int versionCode = 0;
	private Context context;
	public String plugclassname;
	/**
	 * Each key's prefix ("boolean:", "string:", "istring:", "desc:", "int:") decides which
	 * SharedPreferences method SaveSetting uses, so a value's Java type must match its prefix.
	 */
	LinkedHashMap<String, Object> setting = new LinkedHashMap<String, Object>();
	private SharedPreferences user;

	@Override
	public void init(final Context context) {
		this.context = context;
		plugclassname = this.getClass().getSimpleName();
		// The preferences file is named by the simple class name, and LoadSetting below reads from
		// it, so this assignment has to come first.
		user = context.getSharedPreferences(plugclassname, Context.MODE_PRIVATE);
		initSql();

		LoadSetting();
	}

	private void initSql() {

	}

	/**
	 * Returns the response body, or null if any step throws. The plain branch joins readLine
	 * results with no line breaks, while the gzip branch decodes the whole body and trims it.
	 */
	private String GetText(String http_url) {
		URL url;
		String result = null;
		HttpURLConnection con = null;
		StringBuffer str = new StringBuffer();
		try {
			url = new URL(http_url);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(20 * 1000);
			con.setRequestMethod("GET");
			con.addRequestProperty("Referer", "http://www.weather.com.cn");
			con.addRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			con.addRequestProperty("Accept-Language",
					"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			con.addRequestProperty("Cache-Control", "no-cache");
			con.addRequestProperty("Accept-Charset", "UTF-8;");
			con.addRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:30.0) Gecko/20100101 Firefox/30.0");
			con.addRequestProperty("Connection", "keep-alive");
			con.connect();
			InputStream ins = con.getInputStream();
			// The body is unzipped only when the header is exactly "gzip"; any other encoding is
			// read as plain UTF-8 text.
			if (con.getHeaderField("Content-Encoding") != null
					&& con.getHeaderField("Content-Encoding").equals("gzip")) {
				GZIPInputStream gzip = new GZIPInputStream(ins);
				byte[] buf = new byte[1024];
				int num = -1;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((num = gzip.read(buf, 0, buf.length)) != -1) {
					baos.write(buf, 0, num);
				}
				byte[] b = baos.toByteArray();
				baos.flush();
				baos.close();
				gzip.close();
				ins.close();
				result = new String(b, "UTF-8").trim();

			} else {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						ins, "UTF-8"));
				String input = null;
				while ((input = br.readLine()) != null) {
					str.append(input);
				}
				con.disconnect();
				// Nulling the connection keeps the finally block from disconnecting it a second
				// time.
				con = null;
				br.close();
				result = str.toString();
			}
		} catch (Exception e) {
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	@Override
	public String out(HashMap<String, Object> senderInfo, String comm) {
		String out = "";
		String nick;

		// Falls back to the uin when no nick is present; if both are missing, the concatenated
		// reply starts with "null".
		nick = (String) senderInfo.get("nick");
		if (nick == null) {
			nick = (String) senderInfo.get("uin");
		}
		// After trimming, an empty command gets a usage prompt and "帮助" gets the help text;
		// anything else is treated as an expression.
		comm = comm.trim();
		if (comm.equals("")) {
			out = nick
					+ "使用计算器，请发送[#计算 表达式] ，如[#计算 1+2+3-5]";
		} else {
			if (comm.equals("帮助")) {
				out = getHelp();
			} else {
				// map Chinese operators and digits to arithmetic symbols; 十 by its neighbours:
				// 二十五 25, 二十 20, 十五 15, 十 10
				comm = comm.replace("加", "+").replace("减", "-").replace("x", "*")
						.replace("X", "*").replace("÷", "/").replace("乘", "*")
						.replace("除", "/").replace("一", "1").replace("二", "2")
						.replace("三", "3").replace("四", "4").replace("五", "5")
						.replace("六", "6").replace("七", "7").replace("八", "8")
						.replace("九", "9").replaceAll("(?<=[1-9])十(?=[1-9])", "")
						.replaceAll("(?<=[1-9])十", "0").replaceAll("十(?=[1-9])", "1")
						.replace("十", "10").replace("零", "0");
				try {
					// The expression goes to the evaluator with "#" appended. For example, "三加四"
					// has become "3+4", and the reply is nick + "3＋4 = " + the returned total; any
					// exception gives the apology reply instead.
					String total = WinsonEval.eval(comm+"#");
					// Conversion to full-width display symbols happens only after evaluation, so
					// the evaluator always sees ASCII operators.
					comm = (comm.replace("+", "＋").replace("-", "－")
							.replace("*", "×")
							.replace("/", "÷"))
							+ " = "
							+ total;
					out = nick
							+ comm;
				} catch (Exception e) {				
					out = nick
							+ "好难的数学题哦," + QSet.robotname + "也不懂哦";
				}
			}
		}
		return out;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * 这是插件描述
	 */

	public String getDesc() {
		return "";
	}

	/**
	 * 插件名
	 */

	public String PlugName() {
		return name;
	}

	/**
	 * 插件作者
	 */

	public String PlugAuthor() {
		return "";
	}

	/**
	 * 获取本插件设置
	 */

	public HashMap<String, Object> GetSetting() {
		return setting;
	}

	/**
	 * Missing keys take defaults (enabled true, a description, an empty verify string), and
	 * SaveSetting is called at once so the defaults are written on the first run.
	 */
	public void LoadSetting() {
		setting.put("boolean:enable",
				user.getBoolean("boolean:enable", true));
		setting.put("desc:enable",
				user.getString("desc:enable", "开启计算器功能"));
		setting.put("istring:verify", user.getString("istring:verify", ""));
		SaveSetting();
	}

	public void SaveSetting() {
		String key;
		Iterator<String> iterator = setting.keySet().iterator();
		SharedPreferences.Editor ed = user.edit();
		while (iterator.hasNext()) {
			key = iterator.next().toString();
			// Keys with an unknown prefix are skipped, and a value whose type does not match its
			// prefix throws ClassCastException.
			if (key.startsWith("int:")) {
				ed.putInt(key, (Integer) setting.get(key));
			} else if (key.startsWith("boolean:")) {
				ed.putBoolean(key, (Boolean) setting.get(key));
			} else if (key.startsWith("string:")) {
				ed.putString(key, (String) setting.get(key));
			} else if (key.startsWith("istring:")) {
				ed.putString(key, (String) setting.get(key));
			} else if (key.startsWith("desc:")) {
				ed.putString(key, (String) setting.get(key));
			}
		}
		// commit writes synchronously and blocks until the preferences are stored.
		ed.commit();
	}

	@Override
	public void setEnable(boolean enable) {
		// Only the in-memory map changes here; the flag persists only after a later SaveSetting.
		setting.put("boolean:enable", enable);
	}

	@Override
	public String getHelp() {
		return "使用计算器，请发送[#计算 表达式] ，如[#计算 1+2+3-5]";
	}

	@Override
	public String getTitle() {		
		return "计算器";
	}

	@Override
	public boolean hasCommond() {
		return true;
	}	
}
