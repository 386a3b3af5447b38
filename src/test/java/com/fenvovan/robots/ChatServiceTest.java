/*
 * Runs ChatService against StandInServer. start() logs in through TestHost, turns on the friend
 * robot and the robot switches for friend 3001 and group 4001, then starts the service. Each test
 * then feeds messages or requests to the server and checks what the service sent back or recorded.
 * next and expect read sent records by the running index sent, so replies must be consumed in
 * order within a test, and stop() puts the static flags back because they persist from one test to
 * the next.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;
import com.fenvovan.stub.StandInServer;
import com.fenvovan.stub.StandInServer.Record;
import com.wanpu.pay.Billing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The robot (ChatService) answering through the stand-in, as a user switches it on. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
	static final String HELLO = "你好，我是小艾机器人，很高兴与你聊天";
	MainActivity main;
	StandInServer server;
	/**
	 * Index of the next sent record to read; next() advances it, so it counts every reply consumed
	 * so far in the test.
	 */
	int sent;

	/** Logs in, switches the friend robot on, and the robot on for friend 3001 and group 4001; then the service. */
	@Before
	public void start() throws Exception {
		main = TestHost.login();
		server = TestHost.server;
		main.findViewById(R.id.btn_FriendRobotSwitch).performClick();
		ExpandableListView friends = main.findViewById(R.id.list);
		friends.expandGroup(0);
		// Builds the row for child 0 of group 0 and clicks its checkbox, switching the robot on
		// for that friend.
		friends.getExpandableListAdapter().getChildView(0, 0, true, null, friends).findViewById(R.id.checkBox_choose_friend).performClick();
		ListView groups = main.findViewById(R.id.list_group);
		// Offsetting by the header count fetches the first data row rather than a header.
		groups.getAdapter().getView(groups.getHeaderViewsCount(), null, groups).findViewById(R.id.checkBox_choose_group).performClick();
		TestHost.service(main);
	}

	@After
	public void stop() {
		// ChatService.running and the QSet fields are static and survive between tests, so the
		// flags these tests change are set back to the values start() expects.
		ChatService.running = false;
		QSet.kick = false;// 先前测试的轮询线程结束时不再报下线（它们共用主线程）
		Billing.setPaid(false);
		QSet.StartFansRobot = QSet.StartGroupRobot = QSet.jihuo = false;
		QSet.robotFstatus.clear();
		QSet.robotGstatus.clear();
		QSet.plug.clear();
		QSet.notmatchreply = QSet.UseFenCi = QSet.usenetword = QSet.Usepound = QSet.sendsess = QSet.AutoDeny = QSet.AutoGroupDeny = false;
		QSet.allctrlrobot = QSet.AutoAllowFriend = QSet.AutoGroupAllow = true;
		QSet.DenyFansMsg = "";
	}

	/** The robot's next n messages (each reply is sent from a thread of its own, so in no set order). */
	List<Record> next(int n) throws Exception {
		List<Record> r = new ArrayList<Record>();
		for (int i = 0; i < n; i++) {
			// The post-increment moves past this index even if nothing arrives, and the message
			// names the reply number that failed.
			Record s = server.waitSent(sent++, 15000);
			assertNotNull("reply " + sent, s);
			r.add(s);
		}
		return r;
	}

	/**
	 * Reads one record per text and compares the sorted texts, since replies come from separate
	 * threads in varying order: expect("a", "b") passes whether a or b was sent first. The records
	 * are returned in arrival order.
	 */
	List<Record> expect(String... texts) throws Exception {
		List<Record> r = next(texts.length);
		List<String> got = new ArrayList<String>(), want = new ArrayList<String>(Arrays.asList(texts));
		for (Record s : r)
			got.add(s.text);
		Collections.sort(got);
		Collections.sort(want);
		assertEquals(want, got);
		return r;
	}

	@Test
	public void notificationPollAndKick() throws Exception {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("QQ群机器人运行中", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// After the kick the service must show the forced-offline toast, stop running and remove
		// the notification checked above.
		server.kick();
		TestHost.waitFor(() -> ShadowToast.showedToast("您的帐号在另一地方登录，您已被迫下线"));
		assertFalse(ChatService.running);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void friendChat() throws Exception {
		synchronized (server) {// 一次 poll2：好友 3002 的行没显示过（机器人算关），3001 的照答
			server.friendMessage(3002, "你好");
			server.friendMessage(3001, "好");// 词库“你好”的结尾
		}
		server.friendMessage(3001, "天气怎么样");
		List<String> t = new ArrayList<String>();
		// Two records, both to 3001 and in either order: the greeting and one of three no-match
		// replies.
		for (Record r : next(2)) {
			assertEquals("friend 3001", r.kind + " " + r.to);
			t.add(r.text);
		}
		assertTrue(t.toString(), t.remove(HELLO));
		assertTrue(t.toString(), Arrays.asList("小艾机器人不懂啥意思", "我们聊点什么好呢", "我们换个话题吧").contains(t.get(0)));
		// With notmatchreply on, the unmatched 天气怎么样 gets no answer, and with UseFenCi the
		// segmented 你好机器人 matches 机器人, so a single reply is read.
		QSet.notmatchreply = true;
		QSet.UseFenCi = true;
		server.friendMessage(3001, "天气怎么样");
		server.friendMessage(3001, "你好机器人");// 分词后“机器人”有回答
		expect("哈哈，我就是");
		// 网络词库：付费功能，在设置里勾选时购买
		CheckBox net = main.findViewById(R.id.cbUseNetWord);
		// While Billing is paid, the first check opens a buy dialog and is undone; once the
		// purchase sets jihuo, the second check holds and onSaveSetting copies it into usenetword.
		Billing.setPaid(true);
		net.setChecked(true);
		assertFalse(net.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> QSet.jihuo);// 购买完成
		net.setChecked(true);
		main.onSaveSetting(null);
		assertTrue(QSet.usenetword);
		server.friendMessage(3001, "你好");
		server.friendMessage(3001, "1+1=?");// 表单里的 + = ? 编码后原样到服务器
		expect("你好呀，我是网络词库", "1+1=2");
	}

	@Test
	public void sessionChat() throws Exception {
		QSet.notmatchreply = true;
		// Under notmatchreply the first message stays unanswered, so the only record is the
		// session greeting, and 500 ms later nothing else has been sent.
		server.sessMessage(3006, 4001, "天气怎么样");// 无匹配时不回复
		server.sessMessage(3006, 4001, "你好");
		assertEquals("sess 4001 3006: " + HELLO, next(1).get(0).toString());
		Thread.sleep(500);
		assertEquals(1, server.sent().size());
	}

	@Test
	public void groupChat() throws Exception {
		TestHost.groupRobot(main);
		// The two Echo plug-ins go into QSet.plug only after the plug list has loaded.
		TestHost.waitFor(() -> ((ListView) main.findViewById(R.id.list_plug)).getAdapter() != null);// 插件已载入
		QSet.plug.put("回声", new Echo("回声", true));
		QSet.plug.put("停用", new Echo("停用", false));
		((android.widget.EditText) main.findViewById(R.id.edtReplyKeyword)).setText("加法");
		((android.widget.EditText) main.findViewById(R.id.edtReplyContent)).setText("1+1=2 & 2+2=4 100%");
		main.onAddCiku(null);
		// Fifteen messages give fourteen expected replies: the 你好 sent after #闭嘴 meets a closed
		// chat, so HELLO appears once, for the 你好 sent after chat is reopened.
		for (String m : new String[] { "签到", "#说话", "#闭嘴", "你好", "#关闭聊天功能", "#开启聊天功能", "你好", "加法", "#等级", "#黑名单", "#帮助",
				"#回声 你好", "#回声", "#回声 通知", "#停用" })
			server.groupMessage(4001, 3001, m);
		expect("每日签到，请发送[#签到]", "【张三】 小艾机器人聊天功能已开启，无须重复发送", "【张三】操作成功，小艾机器人聊天功能已关闭",
				"【张三】 小艾机器人聊天功能已关闭，无须重复发送", "【张三】操作成功，小艾机器人聊天功能已开启", HELLO, "1+1=2 & 2+2=4 100%", "【张三】你的等级为〖新兵〗 排名:1 积分:100", "黑名单列表为空",
				"◆────功能列表────◆\n【查看等级】　指令: #等级\n 【回声功能】　指令: #回声\n发送[#指令 帮助]查看详细使用说明\n如[#签到 帮助]",
				"【张三】说你好", "【张三】说", "已通知", "【张三】　【停用】功能未开启");
		// The text inside the [notic] block from Echo shows as an alert dialog with a 1000 ms
		// vibration, while only 已通知 goes to the group.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "【张三】发来通知".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(v).getMilliseconds());
		// 只答#开头的、回复改为临时会话、不许群员开关
		long t = System.currentTimeMillis();
		// The ban row is stamped with t, and the expected list line formats the same t as
		// yyyy-MM-dd.
		QSet.db.execSQL("INSERT INTO banlist VALUES (NULL,?,?,?)", new Object[] { 512345008, "广告", t });
		QSet.Usepound = QSet.sendsess = true;
		QSet.allctrlrobot = false;
		for (String m : new String[] { "#黑名单", "你好", "#你好", "#闭嘴" })
			server.groupMessage(4001, 3001, m);
		// Four messages, three replies: plain 你好 is ignored under Usepound, and each reply goes as
		// a session message to 3001 via group 4001.
		for (Record r : expect("本群黑名单如下:\n512345008  加黑日期：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)) + "\n", HELLO,
				"【张三】 操作失败，你没权限关闭小艾机器人聊天功能"))
			assertEquals("sess 4001 3001", r.kind + " " + r.group + " " + r.to);
	}

	@Test
	public void refuseWordsWarnThenRemove() throws Exception {
		TestHost.groupRobot(main);
		for (String m : new String[] { "全场3折吗", "兼职日结有吗", "高薪招周末兼职" })// 列表的末一个词，词在句中
			server.groupMessage(4001, 3006, m);
		String more = "次机会，小艾机器人将自动把你移出群,请文明用语，不要发表广告内容!";
		// The first two refuse-word hits each warn and take 5 points (100 to 95 to 90); the third
		// removes member 3006, the only removal recorded.
		expect("【孙八】你已受到1条警告\r\n扣除积分5,剩余积分:95\r\n还有2" + more, "【孙八】你已受到2条警告\r\n扣除积分5,剩余积分:90\r\n还有1" + more,
				"【孙八】赢得了一张飞机票，大家欢送他起飞~");
		assertEquals("[member 123456 512345006: ]", server.removed().toString());
		// 群成员表取不到：不算警告，同一次 poll 里其后的消息照答
		server.refuse("get_group_member");
		QSet.notmatchreply = true;
		synchronized (server) {
			server.groupMessage(4001, 3001, "全场3折吗");
			server.groupMessage(4001, 3001, "你好");
		}
		expect(HELLO);
	}

	@Test
	public void friendRequests() throws Exception {
		TestHost.groupRobot(main);
		server.friendRequest(512345008, "随便看看");
		server.friendRequest(512345007, "你好，我想认识你");// 列表的末一个词，在句中
		// With auto-allow on, only 512345007, whose note holds an allowed word, is accepted.
		TestHost.waitFor(() -> server.allowed().size() == 1);
		QSet.AutoAllowFriend = false;
		QSet.AutoDeny = true;
		QSet.DenyFansMsg = "暂不加好友";
		// With auto-allow off and auto-deny on, the repeated 512345008 request is refused with
		// DenyFansMsg as the reason.
		server.friendRequest(512345008, "随便看看");
		TestHost.waitFor(() -> server.denied().size() == 1);
		assertEquals("[friend null 512345007: ]", server.allowed().toString());
		assertEquals("[friend null 512345008: 暂不加好友]", server.denied().toString());
	}

	@Test
	public void groupJoinRequests() throws Exception {
		TestHost.groupRobot(main);
		QSet.db.execSQL("INSERT INTO banlist VALUES (NULL,?,?,?)", new Object[] { 512345003, "广告", System.currentTimeMillis() });
		server.groupJoinRequest(4001, 3008, "路过");
		server.groupJoinRequest(4001, 3003, "我想进群交流");
		server.groupJoinRequest(4001, 3007, "想来学习吧");// 列表的末一个词，在句中
		// Only 3007 passes: 3008's note fails verification and 3003 is banned. 3007 is welcomed
		// and its card is set with the ♂ prefix.
		expect("欢迎周九加入本群!\r\n");
		assertEquals("[card 123456 512345007: ♂周九]", server.renamed().toString());
		QSet.AutoGroupAllow = false;
		QSet.AutoGroupDeny = true;
		// 3002 is refused as group full, the third denial in order after 3008 and 3003.
		server.groupJoinRequest(4001, 3002, "我想进群交流");
		TestHost.waitFor(() -> server.denied().size() == 3);
		assertEquals("[group 4001 3007: ]", server.allowed().toString());
		assertEquals("[group 4001 3008: 抱歉，您输入的加群验证不正确, group 4001 3003: 抱歉，您已被加黑，不能进入此群, group 4001 3002: 本群已满]",
				server.denied().toString());
	}

	/** A plug-in of the test's own (plug-ins come from outside the app): echoes its parameter, or sends a notice. */
	static class Echo implements Plug {
		final String name;
		/**
		 * Settings map returned by GetSetting; the enable flag sits under boolean:enable, written
		 * by the constructor and by setEnable.
		 */
		final HashMap<String, Object> set = new HashMap<String, Object>();

		Echo(String name, boolean enable) {
			this.name = name;
			set.put("boolean:enable", enable);
		}

		public String out(HashMap<String, Object> para, String msg) {
			// For 通知, the [notic] block carries the nick for the dialog and 已通知 is the group
			// reply; any other msg gives nick plus 说 plus msg, such as 【张三】说你好.
			return msg.equals("通知") ? "[notic]" + para.get("nick") + "发来通知[/notic]已通知" : para.get("nick") + "说" + msg;
		}

		public String PlugName() { return name; }
		public String PlugAuthor() { return ""; }
		public int getVersionCode() { return 1; }
		public String getVersionName() { return "1.0"; }
		public boolean hasCommond() { return true; }
		public String getTitle() { return name + "功能"; }
		public String getDesc() { return ""; }
		public String getHelp() { return ""; }
		public void setEnable(boolean enable) { set.put("boolean:enable", enable); }
		public void init(Context cxt) {}
		public void LoadSetting() {}
		public void SaveSetting() {}
		public HashMap<String, Object> GetSetting() { return set; }
	}
}
