/*
 * Sends HTTP requests through one private request method that adds the static Global.cookie, this
 * instance's Referer and Global.useragent. Whether a body is given chooses between GET and a form
 * POST. Text methods decode the whole response as UTF-8, while HttpGetStream returns the open
 * stream. Any IOException is printed and turned into null.
 */
package com.fenvovan.others;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * webqq的http会话：登录cookie存在Global.cookie，每个请求都带上cookie、refer和Global.useragent
 */
public class Webqq {
	/**
	 * Each instance has its own Referer, unlike the cookie, which is static and shared by every
	 * Webqq.
	 */
	private String refer = null;

	public void setCookie(String cookie) {
		Global.cookie = cookie;
	}

	public String getCookie() {
		return Global.cookie;
	}

	/**
	 * 设置之后所有请求的Referer
	 */
	public void updateRefer(String url) {
		refer = url;
	}

	public String HttpGet(String url) {
		return readText(request(url, null));
	}

	public String postUrl(String url, String body) {
		return readText(request(url, body));
	}

	public String getGroupList(String url, String params) {
		return postUrl(url, params);
	}

	public InputStream HttpGetStream(String url) {
		return request(url, null);
	}

	public double randNumber() {
		return Math.random();
	}

	/**
	 * body为null时GET，否则把body原样以表单POST；返回响应内容，失败返回null
	 */
	private InputStream request(String url, String body) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			if (Global.cookie != null)
				con.setRequestProperty("Cookie", Global.cookie);
			if (refer != null)
				con.setRequestProperty("Referer", refer);
			con.setRequestProperty("User-Agent", Global.useragent);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// An HTTP error status makes getInputStream throw, so such requests also end as null.
			return con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String readText(InputStream in) {
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The response is read in 4 KB chunks and decoded only once at the end, so multi-byte
			// characters split across chunks stay intact.
			byte[] buf = new byte[1024 * 4];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
