package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.fenvovan.others.QSet;
import com.fenvovan.stub.StandInServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part in tests: what a device, a WebView running the pages and the user would do. It
 * starts a fresh stand-in server, logs in from the launcher and plays only the WebView's side
 * (cookies, page-finished callbacks, the pages' JavaScript calls), and creates ChatService with the
 * Intent that MainActivity bound (Robolectric does not create bound services).
 */
public class TestHost {
	public static StandInServer server;
	/** The main screen of the last login, for the system's configuration changes. */
	public static ActivityController<MainActivity> screen;

	/** A device: storage mounted, a phone id; then a new stand-in server with the build's plug-in jars. */
	public static StandInServer device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		if (server != null)
			server.stop();
		server = new StandInServer();
		server.setJarDir(new File(System.getProperty("assets.dir")));
		server.start();
		return server;
	}

	/** From the launcher's login button to the login page, as WebActivity shows it. */
	public static WebActivity openLogin() throws Exception {
		device();
		RobotMainActivity launcher = Robolectric.buildActivity(RobotMainActivity.class).setup().get();
		launcher.findViewById(R.id.btnLogin).performClick();
		return Robolectric.buildActivity(WebActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/** The user submits the login form; the WebView keeps the cookies, finishes the page and runs its script. */
	public static void submit(WebActivity web, String password) throws Exception {
		String url = RobotMainActivity.LOGIN_URL;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("u=" + server.qq() + "&p=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
			if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
		WebView page = web.findViewById(R.id.webView1);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		call(shadowOf(page).getJavascriptInterface("local_obj"), "showSource", "<html></html>");
	}

	/** Logs in as a user does and returns the main screen with friends and groups loaded. */
	public static MainActivity login() throws Exception {
		WebActivity web = openLogin();
		submit(web, server.password());
		final WebView hidden = web.findViewById(R.id.webViewHidden);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "file:///android_asset/test.html".equals(shadowOf(hidden).getLastLoadedUrl());
			}
		});
		// test.html's getHash, played: the stand-in computes the same hash
		String cookie = CookieManager.getInstance().getCookie(RobotMainActivity.LOGIN_URL);
		String ptwebqq = cookie.replaceAll(".*ptwebqq=([^;]*).*", "$1");
		shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "file:///android_asset/test.html");
		call(shadowOf(hidden).getJavascriptInterface("webqq"), "callHash", StandInServer.hash(String.valueOf(server.qq()), ptwebqq));
		final WebActivity w = web;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(w).peekNextStartedActivity() != null;
			}
		});
		screen = Robolectric.buildActivity(MainActivity.class, shadowOf(web).getNextStartedActivity()).setup();
		final MainActivity main = screen.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ListView) main.findViewById(R.id.list_group)).getAdapter() != null
						&& ((android.widget.ExpandableListView) main.findViewById(R.id.list)).getExpandableListAdapter() != null;
			}
		});
		return main;
	}

	/** Creates ChatService with the Intent that MainActivity bound, as the system would. */
	public static ChatService service(MainActivity main) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			}
		});
		Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(ChatService.class, bound).create().bind().get();
	}

	/** Activation as the program asks for it: the purchase (billing stand-in set to answer paid), then the group robot on. */
	public static void groupRobot(MainActivity main) {
		com.wanpu.pay.Billing.setPaid(true);
		Button b = main.findViewById(R.id.btn_GroupRobotSwitch);
		b.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		b.performClick();
		assertEquals("关闭群机器人功能", b.getText().toString());
	}

	/** The user pulls the list down far and lets go. */
	public static void pull(View list) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	/** Waits, letting the main looper run, until cond holds (at most 60 s). */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void call(Object target, String name, String arg) throws Exception {
		assertNotNull(name, target);
		Method m = target.getClass().getMethod(name, String.class);
		m.setAccessible(true);
		m.invoke(target, arg);
	}
}
