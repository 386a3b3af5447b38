/*
 * Checks MainActivity after TestHost.login(): the friend and group lists, saving and reloading
 * settings, the activation and payment gates on the robot switches, backup and restore, and the
 * menu. keep() snapshots every non-final public static field of QSet before each test, copying
 * HashMap values, and restore() writes the snapshot back. As a result, settings a test saves do
 * not leak into the next test. restore() also resets the running flag, payment and points, and
 * removes any app data directory created by backupAndRestore.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.waps.AppConnect;
import cn.waps.Points;
import cn.waps.UpdatePointsNotifier;

import com.fenvovan.others.ImportDialog;
import com.fenvovan.others.QSet;
import com.wanpu.pay.Billing;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen after a login through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Snapshot taken by keep(), mapping each QSet field to its value.
	 */
	private final Map<Field, Object> saved = new HashMap<Field, Object>();
	/**
	 * Topmost directory that backupAndRestore had to create; null when no test set it.
	 */
	private File created;

	@Before
	public void keep() throws Exception {
		// HashMap values are copied because tests put into maps such as robotFstatus, and a shared
		// reference would record those puts.
		for (Field f : QSet.class.getFields())
			if (!Modifier.isFinal(f.getModifiers()))
				saved.put(f, f.get(null) instanceof HashMap ? new HashMap((HashMap) f.get(null)) : f.get(null));
	}

	@After
	public void restore() throws Exception {
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(null, e.getValue());
		ChatService.running = false;
		Billing.setPaid(false);
		Points.set(0);
		// Reverse path order deletes children before their parent directories.
		if (created != null)
			Files.walk(created.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Test
	public void friendsTab() throws Exception {
		final MainActivity main = TestHost.login();
		final ExpandableListView list = main.findViewById(R.id.list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// 没有网络：头像不下载，提示连网
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo(), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// With no active network, building a child view shows a prompt to connect instead of
		// loading the head image; the network info is put back right after.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.getChildView(2, 0, false, null, list);
		TestHost.waitFor(() -> ShadowToast.showedToast("请先连接Internet！"));
		shadowOf(cm).setActiveNetworkInfo(net);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Group headers show name and member count; group 0 has one friend before the new request.
		assertEquals("好友(1)", text(a.getGroupView(0, true, null, list), R.id.textGroup));
		assertEquals("同学(1)", text(a.getGroupView(1, true, null, list), R.id.textGroup));
		View row = a.getChildView(0, 0, false, null, list);
		assertEquals("老张", text(row, R.id.tv_nick));
		assertEquals("李四", text(a.getChildView(1, 0, false, null, list), R.id.tv_nick));
		assertEquals("王经理", text(a.getChildView(2, 0, false, null, list), R.id.tv_nick));
		// The status text follows the checkbox, off before the click and on after, and
		// robotFstatus is keyed by the uin string.
		assertEquals("机器人状态：关", text(row, R.id.tv_friend_status));
		row.findViewById(R.id.checkBox_choose_friend).performClick();
		assertEquals("机器人状态：开", text(row, R.id.tv_friend_status));
		assertTrue(QSet.robotFstatus.get("3001"));
		assertEquals("3001", ((FriendAdapter) a).getSelectedItem().get(0).get("uin"));
		// 头像从替身下载，存到外部存储 robotcache/，再取时从缓存来
		final File cache = new File(Environment.getExternalStorageDirectory(), "robotcache/" + Util.namePicture(0, "老张"));
		TestHost.waitFor(() -> cache.isFile());
		// A non-null result for an empty url shows that the image is served from the cache file.
		assertNotNull(new AsyncImageLoader(main).loadImage(null, "", "老张", 0, null));
		((CheckBox) main.findViewById(R.id.cbLoadFriendIcon)).setChecked(false);
		click(main, "保存");
		// After friend icons are turned off and saved, rows built afterwards hide ivHead.
		assertEquals(View.GONE, a.getChildView(1, 0, false, null, list).findViewById(R.id.ivHead).getVisibility());
		// 替身通过一个好友请求后，下拉刷新列出新好友
		QSet.StartGroupRobot = true;// 群机器人已开启时，服务才处理好友请求
		TestHost.service(main);
		TestHost.server.friendRequest(512345004L, "交友");
		TestHost.waitFor(() -> !TestHost.server.allowed().isEmpty());
		// After the pull refresh, the new adapter's group 0 counts two friends, with 赵六 at child
		// 1.
		TestHost.pull(list);
		TestHost.waitFor(() -> "好友(2)".equals(list.getExpandableListAdapter().getGroup(0)));
		assertEquals("赵六", text(list.getExpandableListAdapter().getChildView(0, 1, false, null, list), R.id.tv_nick));
		// 新列表重用已勾选的行：机器人仍开
		list.getExpandableListAdapter().getChildView(0, 0, false, row, list);
		assertEquals("机器人状态：开", text(row, R.id.tv_friend_status));
		assertTrue(QSet.robotFstatus.get("3001"));
	}

	@Test
	public void groupsTab() throws Exception {
		final MainActivity main = TestHost.login();
		final ListView list = main.findViewById(R.id.list_group);
		// The list has a header, so its adapter wraps GroupsAdapter; after the refresh, the same
		// group is read at outer position 1.
		final GroupsAdapter a = (GroupsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = a.getView(0, null, list);
		assertEquals("测试群", text(row, R.id.tv_groupTitle));
		assertEquals("闲聊群", text(a.getView(1, null, list), R.id.tv_groupTitle));
		row.findViewById(R.id.checkBox_choose_group).performClick();
		assertEquals("机器人状态：开", text(row, R.id.tv_group_status));
		assertTrue(QSet.robotGstatus.get("4001"));
		final File cache = new File(Environment.getExternalStorageDirectory(), "robotcache/" + Util.namePicture(1, "测试群"));
		TestHost.waitFor(() -> cache.isFile());
		((CheckBox) main.findViewById(R.id.cbLoadGroupIcon)).setChecked(false);
		click(main, "保存");
		assertEquals(View.GONE, a.getView(1, null, list).findViewById(R.id.ivGHead).getVisibility());
		TestHost.pull(list);
		// A refresh shows as a new wrapped adapter replacing a.
		TestHost.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != a);
		assertEquals("测试群", text(list.getAdapter().getView(1, null, list), R.id.tv_groupTitle));
	}

	@Test
	public void settingsSavedAndReadBack() throws Exception {
		// These are set before login so the loaded screen reflects them, with the segmentation box
		// starting checked.
		QSet.UseFenCi = true;
		QSet.Usepound = false;
		MainActivity main = TestHost.login();
		assertTrue(((CheckBox) main.findViewById(R.id.cbEnableFengCi)).isChecked());
		((TextView) main.findViewById(R.id.edtDefaultMoney)).setText("");
		// An empty default-money field is rejected on save with 请输入数字.
		click(main, "保存");
		assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
		int[] edits = { R.id.edtRobotName, R.id.edtUnkonwCh, R.id.edtAllowFansVerivy, R.id.edtDenyFansRaeson,
				R.id.edtAllowGroupVerivy, R.id.edtDenyGroupRaeson, R.id.edtWelcome, R.id.edtCardFemale, R.id.edtCardMale,
				R.id.edtCoinName, R.id.edtDefaultMoney, R.id.edtRank, R.id.edtrefuseWord, R.id.edtpenaltyWord, R.id.editWarnTimesWord };
		int[] boxes = { R.id.cbNotMatchReply, R.id.cbEnableFengCi, R.id.cbUsepound, R.id.cbControlRobot, R.id.cbSendSingle,
				R.id.cbLoadFriendIcon, R.id.cbLoadGroupIcon, R.id.cbSendWarnWord, R.id.cbAutoCardRename };
		boolean[] was = new boolean[boxes.length];
		// Fills the fifteen text fields with 11 to 25 and flips each of the nine checkboxes,
		// recording the old states for the check after reload.
		for (int i = 0; i < edits.length; i++)
			((TextView) main.findViewById(edits[i])).setText(String.valueOf(11 + i));
		for (int i = 0; i < boxes.length; i++) {
			was[i] = ((CheckBox) main.findViewById(boxes[i])).isChecked();
			((CheckBox) main.findViewById(boxes[i])).setChecked(!was[i]);
		}
		((RadioButton) main.findViewById(R.id.radioFansDeny)).setChecked(true);
		((RadioButton) main.findViewById(R.id.radioGroupNone)).setChecked(true);
		click(main, "保存");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// DenyFansMsg is cleared so that reading 14 after the second login shows it was reloaded:
		// edtDenyFansRaeson held 11 + 3 = 14 and edtpenaltyWord held 11 + 13 = 24.
		QSet.DenyFansMsg = "";
		main = TestHost.login();
		for (int i = 0; i < edits.length; i++)
			assertEquals(String.valueOf(11 + i), text(main.findViewById(android.R.id.content), edits[i]));
		for (int i = 0; i < boxes.length; i++)
			assertEquals(!was[i], ((CheckBox) main.findViewById(boxes[i])).isChecked());
		assertTrue(((RadioButton) main.findViewById(R.id.radioFansDeny)).isChecked());
		assertTrue(((RadioButton) main.findViewById(R.id.radioGroupNone)).isChecked());
		assertEquals("14", QSet.DenyFansMsg);
		assertEquals(24, QSet.penaltyWord);
	}

	@Test
	public void robotSwitchesBehindActivation() throws Exception {
		MainActivity main = TestHost.login();
		SharedPreferences prefs = main.getSharedPreferences("qqrobot", Context.MODE_PRIVATE);
		Button fans = main.findViewById(R.id.btn_FriendRobotSwitch), group = main.findViewById(R.id.btn_GroupRobotSwitch);
		fans.performClick();
		assertTrue(QSet.StartFansRobot);
		assertEquals("关闭好友机器人功能", fans.getText().toString());
		// The button's text and background drawable change together when the friend robot turns
		// on.
		assertEquals(R.drawable.selector_login_btn2, shadowOf(fans.getBackground()).getCreatedFromResId());
		// 转动手机：主界面与运行中的机器人都留着
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After a landscape configuration change, TestHost.screen still holds the same activity,
		// the database is open and the robot is still on.
		TestHost.screen.configurationChange(turned);
		assertSame(main, TestHost.screen.get());
		assertTrue(QSet.db.isOpen() && QSet.StartFansRobot);
		fans.performClick();
		assertEquals("开启好友机器人功能", fans.getText().toString());
		// 网络词库要购买
		((CheckBox) main.findViewById(R.id.cbUseNetWord)).setChecked(true);
		// Checking the net word box without payment leaves it unchecked and opens the purchase
		// prompt.
		assertFalse(((CheckBox) main.findViewById(R.id.cbUseNetWord)).isChecked());
		assertEquals("网络词库为付费用户功能，是否需要购买", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 未激活：激活对话框；积分墙没有积分，付费替身答未支付
		assertEquals("激活群机器人功能", group.getText().toString());
		group.performClick();
		assertEquals("激活群机器人功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Item 0 (points) and item 1 (payment) are both tried while unpaid; neither sets jihuo or
		// stores agrj.cn.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		group.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(QSet.jihuo);
		assertFalse(prefs.contains("agrj.cn"));
		Billing.setPaid(true);
		group.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A paid activation stores sn and agrj.cn, hides the ad area and moves the button on to
		// starting the group robot, which the next click does.
		assertTrue(QSet.jihuo);
		assertTrue(prefs.contains("sn") && prefs.contains("agrj.cn"));
		assertEquals(View.GONE, main.findViewById(R.id.AdLinearLayout).getVisibility());
		assertEquals("开启群机器人功能", group.getText().toString());
		group.performClick();
		assertTrue(QSet.StartGroupRobot);
		assertEquals("关闭群机器人功能", group.getText().toString());
	}

	@Test
	public void activationOnResume() throws Exception {
		MainActivity main = TestHost.login();
		assertFalse(QSet.jihuo);
		assertEquals("激活群机器人功能", ((Button) main.findViewById(R.id.btn_GroupRobotSwitch)).getText().toString());
		// 积分够两次了：再回到主界面时花掉一次积分激活
		Points.set(2 * QSet.need + 50);
		int toasts = ShadowToast.shownToastCount();
		main = restart(main);
		assertTrue(QSet.jihuo);
		assertEquals("群功能激活成功！", ShadowToast.getTextOfLatestToast());
		// Exactly one new toast, the activation message, appears across the restart.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("开启群机器人功能", ((Button) main.findViewById(R.id.btn_GroupRobotSwitch)).getText().toString());
		final int[] left = { -1 };
		AppConnect.getInstance(main).getPoints(new UpdatePointsNotifier() {
			public void getUpdatePoints(String name, int total) {
				left[0] = total;
			}

			public void getUpdatePointsFailed(String error) {
			}
		});
		assertEquals(QSet.need + 50, left[0]);
		// 记号已在：不用积分也激活；授权服务器拒绝，不会有付费记号
		main = restart(main);
		assertTrue(QSet.jihuo);
		assertEquals("开启群机器人功能", ((Button) main.findViewById(R.id.btn_GroupRobotSwitch)).getText().toString());
		// The sleep and the waitFor give queued and background work time to run before the absence
		// of agrj.cn is checked.
		Thread.sleep(500);
		TestHost.waitFor(() -> true);
		assertFalse(main.getSharedPreferences("qqrobot", Context.MODE_PRIVATE).contains("agrj.cn"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.AdLinearLayout).getVisibility());
	}

	@Test
	public void backupAndRestore() throws Exception {
		MainActivity main = TestHost.login();
		click(main, "备份");
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("备份恢复功能需要付费用户，是否需要购买", shadowOf(buy).getMessage().toString());
		Billing.setPaid(true);
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work queued by the buy button before backup is tried again.
		shadowOf(Looper.getMainLooper()).idle();
		// 设备上的应用数据目录
		File app = new File("/data/data/" + main.getPackageName());
		created = app;
		// created climbs to the highest directory on that path that does not exist yet, so
		// restore() deletes the tree from there down.
		while (!created.getParentFile().exists())
			created = created.getParentFile();
		for (String d : new String[] { "databases", "shared_prefs" }) {
			new File(app, d).mkdirs();
			// The current databases and shared_prefs are copied there so that backup finds them.
			for (File f : new File(main.getDataDir(), d).listFiles())
				Files.copy(f.toPath(), new File(app, d + "/" + f.getName()).toPath());
		}
		click(main, "备份");
		File backup = new File(Environment.getExternalStorageDirectory(), "qqrobot/backup/" + main.getPackageName());
		// The backup goes under qqrobot/backup/<package> on external storage, with the database in
		// database/ (singular) and preferences in shared_prefs/.
		assertTrue(new File(backup, "database/qqrobot.db").isFile());
		File prefs = new File(backup, "shared_prefs/qqrobot.xml");
		assertTrue(prefs.isFile());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("备份配置文件成功"));
		click(main, "备份");
		// A second backup finds the existing copy and asks whether to replace it.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("是否替换?"));
		// Deleting the live preferences file means the later comparison can only pass if restore
		// wrote it back from the backup.
		new File(app, "shared_prefs/qqrobot.xml").delete();
		click(main, "恢复");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().endsWith("是否恢复?"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("恢复配置文件成功，请重新启动", ShadowToast.getTextOfLatestToast());
		assertEquals(new String(Files.readAllBytes(prefs.toPath())), new String(Files.readAllBytes(new File(app, "shared_prefs/qqrobot.xml").toPath())));
	}

	@Test
	public void menu() throws Exception {
		final MainActivity main = TestHost.login();
		shadowOf(main).clickMenuItem(R.id.action_importDB);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImportDialog && ShadowDialog.getLatestDialog().isShowing());
		// 替身的新版本比本应用新：提示下载
		shadowOf(main).clickMenuItem(R.id.action_update);
		// The server offers version 2.0, newer than the app, so a dialog asks to download;
		// accepting starts an activity carrying the apk url extra.
		TestHost.waitFor(() -> "发现新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("发现新版本 2.0，是否下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://qqrobot.example/download/qqrobot.apk", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		// Raising the installed versionCode to 2 makes the same check report 已是最新版本.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		shadowOf(main).clickMenuItem(R.id.action_update);
		TestHost.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Logout waits until the server sees it, then returns to RobotMainActivity with no cookie
		// left for LOGIN_URL.
		shadowOf(main).clickMenuItem(R.id.action_logout);
		TestHost.waitFor(() -> TestHost.server.loggedOut());
		assertEquals(RobotMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(CookieManager.getInstance().getCookie(RobotMainActivity.LOGIN_URL));
		// running is forced true so that exit can be seen to stop the service, close the database
		// and finish the activity.
		ChatService.running = true;
		shadowOf(main).clickMenuItem(R.id.action_exit2);
		assertFalse(ChatService.running);
		assertFalse(QSet.db.isOpen());
		assertTrue(main.isFinishing());
	}

	/**
	 * Builds a new MainActivity from the old intent through the full setup lifecycle, so
	 * activation on resume runs again.
	 */
	private static MainActivity restart(MainActivity main) throws Exception {
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		TestHost.waitFor(() -> true);
		return again;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the first view with the given text inside the settings tab; a missing text makes
	 * get(0) throw.
	 */
	private static void click(MainActivity main, String text) {
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.tab_setting).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

}
