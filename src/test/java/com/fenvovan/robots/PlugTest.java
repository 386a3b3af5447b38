/*
 * Tests the plug-in store, the Plug-in tab and a plug-in's settings screen. It also holds the
 * static helpers PlugCommandsTest reuses. openStore taps the tab's first child and builds the
 * started store activity. download taps a row's button and waits for a new toast. back returns
 * result 15 to MainActivity and waits for the tab's list to redraw. Both lists carry one extra
 * item before the rows: row() adds 1 to the index, and loops stop one short of the count.
 * Throughout, a replaced adapter is taken as the sign that a reload has finished.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.waps.Points;

import com.fenvovan.others.QSet;
import com.wanpu.pay.Billing;

import java.io.File;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The plug-in store, the Plug-in tab and a plug-in's settings. */
@RunWith(RobolectricTestRunner.class)
public class PlugTest {

	@After
	public void tearDown() {
		// Undoes the paid flag, the activation and the loaded plug-ins that the tests set up.
		Billing.setPaid(false);
		QSet.jihuo = false;
		QSet.plug.clear();
	}

	@Test
	public void storeDownloadsFreeAndBoughtPlugins() throws Exception {
		MainActivity main = TestHost.login();
		// With 0 points the 50-point calculator can't be bought with points, so the purchase path
		// is forced.
		Points.set(0);
		PlugDownloadActivity store = openStore(main);
		ListView list = store.findViewById(R.id.list_plugdl2);
		// text() joins a row's visible texts with single spaces and leaves out Buttons.
		assertEquals("每日签到 版本：1.0 群成员每日签到领积分 免费 未安装", text(row(list, 0)));
		assertEquals("计算器 版本：1.0 四则运算 50积分 未安装", text(row(list, 2)));
		File jar = new File(main.getDir("plug", 0), "plug_qiandao.jar");
		// Deleting the jar first means isFile below proves this download wrote it.
		jar.delete();
		download(store, 0);
		assertTrue(jar.isFile());
		// 0 points, billing unpaid: the points/purchase dialog, the purchase fails
		row(list, 2).findViewById(R.id.btn_plugdl_download).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("获取50积分购买本插件", shadowOf(dialog).getItems()[0]);
		// Item 1 of the dialog is the purchase; with billing unpaid it ends in the "not completed"
		// toast.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		Billing.setPaid(true);
		((ViewGroup) store.findViewById(R.id.layout_plugdl_pay)).getChildAt(0).performClick();
		// Once billing answers paid, tapping the pay layout's first child hides that layout.
		assertEquals(View.GONE, store.findViewById(R.id.layout_plugdl_pay).getVisibility());
		TestHost.pull(list);
		// After the pull, the paid user sees the calculator listed as free.
		TestHost.waitFor(() -> text(row(list, 2)).contains("免费"));
		download(store, 2);
		back(main, store);
		// titles() sorts through a TreeSet, so the result doesn't depend on list order.
		assertEquals("[每日签到, 计算器]", titles(main));
		store = openStore(main);
		ListView list2 = store.findViewById(R.id.list_plugdl2);
		ListAdapter shown = list2.getAdapter();
		store.onRefreshPlus(null);
		TestHost.waitFor(() -> list2.getAdapter() != shown);
		// Freshly refreshed, the store marks rows 0 and 2 installed and row 1 not.
		assertTrue(text(row(list2, 0)).endsWith("已安装") && text(row(list2, 1)).endsWith("未安装") && text(row(list2, 2)).endsWith("已安装"));
	}

	@Test
	public void pluginTabSettingsRemoveAndPull() throws Exception {
		MainActivity main = TestHost.login();
		PlugDownloadActivity store = openStore(main);
		download(store, 0);
		back(main, store);
		plugRow(main, "每日签到").findViewById(R.id.btn_plug_setting).performClick();
		PlugSettingActivity setting = Robolectric.buildActivity(PlugSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("每日签到设置", ((TextView) setting.findViewById(R.id.tv_plugtitle)).getText().toString());
		ViewGroup form = setting.findViewById(R.id.layout_plug_settinglist);
		assertTrue(((CheckBox) form.getChildAt(0)).isChecked());
		assertTrue(text(form).startsWith("开启签到功能 签到成功奖励积分 100 连续签到周期(天) 5 连续签到奖励额外积分 300 【操作说明】发送[#签到]命令即可完成当天签到"));
		((EditText) form.getChildAt(2)).setText("");
		setting.onSavePlugSetting(null);
		assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
		((EditText) form.getChildAt(2)).setText("20");
		setting.onSavePlugSetting(null);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The new value is stored as "int:signaward" in the "plug_qiandao" preferences.
		assertEquals(20, main.getSharedPreferences("plug_qiandao", 0).getInt("int:signaward", 0));
		HashMap<String, Object> sender = new HashMap<String, Object>();
		sender.put("groupnum", "123456");
		sender.put("uin", "512345001");
		sender.put("nick", "【张三】");
		// Calling out() on the loaded plug-in for a first sign-in now yields DefaultMoney + 20.
		// This shows the saved award reaches the running plug-in.
		assertTrue(QSet.plug.get("签到").out(sender, "").contains(QSet.CoinName + " " + (QSet.DefaultMoney + 20)));
		// 删除: gone from the tab (also after a pull) and from the group commands; the store lists it again
		ListView list = main.findViewById(R.id.list_plug);
		ListAdapter shown = list.getAdapter();
		plugRow(main, "每日签到").findViewById(R.id.btn_plug_remove).performClick();
		// Removal rebuilds the tab's list, so the new adapter marks its end.
		TestHost.waitFor(() -> list.getAdapter() != shown);
		assertEquals("[]", titles(main));
		assertNull(QSet.plug.get("签到"));
		ListAdapter shown2 = list.getAdapter();
		TestHost.pull(list);
		// The pull reloads from storage, and the removed plug-in still stays gone.
		TestHost.waitFor(() -> list.getAdapter() != shown2);
		assertEquals("[]", titles(main));
		store = openStore(main);
		download(store, 0);
		back(main, store);
		assertEquals("[每日签到]", titles(main));
	}

	/** 下载插件 on the Plug-in tab; returns the store with its catalogue shown. */
	static PlugDownloadActivity openStore(MainActivity main) throws Exception {
		((ViewGroup) main.findViewById(R.id.tab_plug)).getChildAt(0).performClick();
		// peek leaves the intent queued, so back() can still take it with getNextStartedActivity
		// and pair the result with it.
		PlugDownloadActivity store = Robolectric.buildActivity(PlugDownloadActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
		ListView list = store.findViewById(R.id.list_plugdl2);
		// 5 items are the four catalogue entries plus the list's extra item.
		TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		return store;
	}

	/** The download button of catalogue entry i, until 插件下载成功. */
	static void download(PlugDownloadActivity store, int i) throws Exception {
		// Counting toasts before the click lets the wait notice the new one despite toasts from
		// earlier steps.
		int toasts = ShadowToast.shownToastCount();
		row(store.findViewById(R.id.list_plugdl2), i).findViewById(R.id.btn_plugdl_download).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("插件下载中", shadowOf(progress).getTitle());
		TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The progress dialog is already dismissed by the time the success toast appears.
		assertFalse(progress.isShowing());
		assertEquals("插件下载成功", ShadowToast.getTextOfLatestToast());
	}

	/** The store's 返回 (result 15), delivered to MainActivity as the system would; the tab's list redrawn. */
	static void back(MainActivity main, PlugDownloadActivity store) throws Exception {
		store.onPlusBack(null);
		assertEquals(15, shadowOf(store).getResultCode());
		ListView list = main.findViewById(R.id.list_plug);
		ListAdapter shown = list.getAdapter();
		// This consumes the intent that openStore only peeked at, and hands MainActivity the
		// store's result as the system would.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 15, shadowOf(store).getResultIntent());
		TestHost.waitFor(() -> list.getAdapter() != shown);
	}

	static View row(ListView list, int i) {
		// i + 1 skips the extra first item, so i counts real rows from 0.
		return list.getAdapter().getView(i + 1, null, list);
	}

	static View plugRow(MainActivity main, String title) {
		ListView list = main.findViewById(R.id.list_plug);
		// Stopping at count - 1 skips the extra item; the method returns null when no row starts
		// with the title.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			if (text(row(list, i)).startsWith(title))
				return row(list, i);
		return null;
	}

	static String titles(MainActivity main) {
		ListView list = main.findViewById(R.id.list_plug);
		TreeSet<String> t = new TreeSet<String>();
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			t.add(((TextView) row(list, i).findViewById(R.id.tv_plug_title)).getText().toString());
		return t.toString();
	}

	/** The texts shown in a view, in order, one space apart. */
	static String text(View v) {
		if (!(v instanceof ViewGroup))
			return v instanceof TextView && v.getClass() != Button.class ? ((TextView) v).getText().toString() : "";
		String s = "";
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			// A space is added only between two non-empty parts, so empty children leave no
			// doubled or leading spaces.
			s += s.isEmpty() || t.isEmpty() ? t : " " + t;
		}
		return s;
	}

}
