/*
 * Tests login and the help page through WebActivity. A successful login reaches MainActivity with
 * the QQ number in its intent, one friend and the database built on login. A wrong password stops
 * before the logging-in dialog. A refused getvfwebqq or login2 call finishes the activity with a
 * network-error toast. The help test plays the WebView's side by hand: it fetches the page from
 * the test server, reports progress and title to the chrome client, and fires the page's download
 * link, which saves an APK and opens it with ACTION_VIEW.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvovan.others.QSet;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in through the stand-in; the help page. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@After
	public void tearDown() {
		// Clears the static running flag so the next test starts with it false.
		ChatService.running = false;
	}

	@Test
	public void loginOpensMainWithFriends() throws Exception {
		MainActivity main = TestHost.login();
		assertEquals(String.valueOf(TestHost.server.qq()), main.getIntent().getStringExtra("qq"));
		ExpandableListView friends = main.findViewById(R.id.list);
		assertEquals("好友(1)", friends.getExpandableListAdapter().getGroup(0));
		assertTrue(QSet.db.isOpen());
		// the database made on login: user, banlist, ciku with its 11 default pairs, chengyu from the asset
		TestHost.waitFor(() -> {
			try {
				return DatabaseUtils.queryNumEntries(QSet.db, "chengyu") > 0;
			} catch (Exception e) {
				return false;
			}
		});
		// The sum is 0 only when both tables are empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(QSet.db, "user") + DatabaseUtils.queryNumEntries(QSet.db, "banlist"));
		assertEquals(11, DatabaseUtils.queryNumEntries(QSet.db, "ciku"));
	}

	@Test
	public void wrongPasswordOrRefusedLoginStops() throws Exception {
		WebActivity web = TestHost.openLogin();
		TestHost.submit(web, "wrong");
		// Running the looper lets any reaction to the failed login happen before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(CookieManager.getInstance().getCookie(RobotMainActivity.LOGIN_URL));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());// 没有进入“正在登录”
		assertNull(shadowOf(web).getNextStartedActivity());
		// Each pass opens a fresh login, which starts a new server, so only one API is refused at
		// a time.
		for (String api : new String[] { "getvfwebqq", "login2" }) {
			WebActivity w = TestHost.openLogin();
			TestHost.server.refuse(api);
			TestHost.submit(w, TestHost.server.password());
			TestHost.waitFor(() -> w.isFinishing());
			assertEquals(api, "网络错误,请重试", ShadowToast.getTextOfLatestToast());
			assertNull(api, shadowOf(w).getNextStartedActivity());
		}
	}

	@Test
	public void helpPageShowsTitleProgressAndDownloads() throws Exception {
		MainActivity main = TestHost.login();
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.tab_setting).findViewsWithText(found, "帮助", View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText can match more than one view in the settings tab; the last match is
		// taken.
		found.get(found.size() - 1).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
		// the WebView's part: the page comes from the stand-in, its title and load progress are reported
		String html = new Scanner(new URL(open.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
		String title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		WebView page = web.findViewById(R.id.webView1);
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// The progress bar is the WebView's first child; it shows during loading and hides at 100.
		ProgressBar bar = (ProgressBar) ((ViewGroup) page).getChildAt(0);
		chrome.onProgressChanged(page, 50);
		assertEquals(50, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		chrome.onReceivedTitle(page, title);
		chrome.onProgressChanged(page, 100);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(title, ((TextView) web.findViewById(R.id.tvwebtitle)).getText().toString());
		assertFalse(title.isEmpty());
		// the page's download link
		String apk = html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		shadowOf(page).getDownloadListener().onDownloadStart(apk, null, null, "application/vnd.android.package-archive", 0);
		TestHost.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent view = shadowOf(web).getNextStartedActivity();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		File saved = new File(view.getData().getPath());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("download/qqrobot.apk", saved.getParentFile().getName() + "/" + saved.getName());
		// The dialog's maximum equals the file length, so the whole download was written.
		assertEquals(dialog.getMax(), saved.length());
		assertTrue(saved.length() > 0);
	}
}
