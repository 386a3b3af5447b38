/*
 * Runs the group robot end to end. The test logs in, buys activation, turns the robot on for group
 * 4001, creates ChatService and installs all four catalogue plug-ins from the store. Two members
 * then send group commands, and the test checks the replies the server recorded. A second round
 * backdates sign-in rows in the database and switches the joke plug-in off in its settings, then
 * checks streak bonuses and the disabled-feature reply. stop() resets the static state in
 * ChatService, Billing and QSet, so each test starts from the same flags and maps.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvovan.others.QSet;
import com.fenvovan.stub.StandInServer;
import com.wanpu.pay.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four plug-ins answering group commands, and their settings kept per plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PlugCommandsTest {
	StandInServer server;
	/**
	 * Index of the next recorded reply to wait for; replies() advances it, so the second round
	 * reads only messages sent after the first.
	 */
	int sent;

	@After
	public void stop() {
		ChatService.running = false;
		Billing.setPaid(false);
		QSet.StartGroupRobot = QSet.jihuo = false;
		QSet.robotGstatus.clear();
		QSet.plug.clear();
	}

	/** The robot's next n replies (sent from threads of their own, so in no set order), one per line. */
	String replies(int n) throws Exception {
		// Replies come from separate threads in no set order, so the assertions use contains on
		// the joined text instead of positions.
		String s = "";
		for (int i = 0; i < n; i++) {
			// Waits up to 15 s for the record at this index; a null result fails the assertNotNull
			// below.
			StandInServer.Record r = server.waitSent(sent++, 15000);
			assertNotNull("reply " + sent, r);
			// The "\n|" marker ends every reply, so an assertion ending in "\n|" pins the whole
			// reply and not just its prefix.
			s += r.text + "\n|";
		}
		return s;
	}

	void say(long uin, String... texts) {
		for (String t : texts)
			server.groupMessage(4001, uin, t);
	}

	@Test
	public void pluginsAnswerGroupCommands() throws Exception {
		MainActivity main = TestHost.login();
		server = TestHost.server;
		// activation by purchase, the group robot on, and on for group 4001
		TestHost.groupRobot(main);
		ListView groups = main.findViewById(R.id.list_group);
		// Position 1 skips the list's first item, as PlugTest.row does with i + 1.
		groups.getAdapter().getView(1, null, groups).findViewById(R.id.checkBox_choose_group).performClick();
		TestHost.service(main);
		// a paid user downloads all four from the store free of points
		PlugDownloadActivity store = PlugTest.openStore(main);
		for (int i = 0; i < 4; i++)
			PlugTest.download(store, i);
		PlugTest.back(main, store);

		say(3001, "#签到", "#签到", "#签到 帮助", "#签到 啊", "#天气 广州", "#天气 火星", "#天气", "#计算 1+2*3", "#计算 五加三",
				"#计算 (1+2)/4", "#计算 1+", "#计算", "#笑话", "#笑话 啊", "#帮助");
		say(3004, "#签到");
		// Each command gets exactly one reply: 15 messages from 3001 plus 1 from 3004 gives 16.
		String r = replies(16);
		// A first sign-in with the default award of 100 leaves a balance of 200 and a gap of 800
		// to the next level.
		assertTrue(r, r.contains("【张三】签到成功,你是第一次签到， 当前等级〖新兵〗 排名 1 积分 200\n离下一个等级〖小兵〗 还差800\n|"));
		assertTrue(r, r.contains("【张三】今天已经签到了，不能重复签到\r\n已连续签到 1天， 当前级别〖新兵〗 排名:1 积分:200\n|"));
		assertTrue(r, r.contains("\n|发送[#签到]命令即可完成当天签到\n签到规则:签到成功可获得 100积分奖励, 连续签到5天，可获得额外 300积分 奖励。"));
		assertTrue(r, r.contains("【张三】你的指定令有误,签到请发送[#签到]\n|"));
		assertTrue(r, r.contains("【张三】【广州 天气情况】\n最高温度:33℃\n最低温度:26℃\n天气：多云\n|"));
		assertTrue(r, r.contains("【张三】获取天气失败，查询天气状态，主输入[#天气 城市名称]\n|"));
		assertTrue(r, r.contains("【张三】城市名称未指定，查询天气状况，请输入[#天气 城市名称]\n|"));
		// Operators are echoed in full-width form, and (1+2)/4 gives 0.75, so division here is not
		// integer division.
		assertTrue(r, r.contains("【张三】1＋2×3 = 7\n|") && r.contains("【张三】5＋3 = 8\n|") && r.contains("【张三】(1＋2)÷4 = 0.75\n|"));
		assertTrue(r, r.contains("【张三】好难的数学题哦,小艾机器人也不懂哦\n|"));
		assertTrue(r, r.contains("【张三】使用计算器，请发送[#计算 表达式] ，如[#计算 1+2+3-5]\n|"));
		// The joke text is random, so the check only requires one of three known openings.
		assertTrue(r, r.matches("(?s).*【张三】(老师：|我问电脑|医生：).*") && r.contains("【张三】开心一笑，请发送[#笑话]\n|"));
		assertTrue(r, r.contains("【每日签到】　指令: #签到\n") && r.contains("【天气查询】　指令: #天气\n")
				&& r.contains("【计算器】　指令: #计算\n") && r.contains("【笑话大全】　指令: #笑话\n"));
		assertTrue(r, r.contains("【赵六】签到成功,你是第一次签到"));

		// 张三 signed yesterday on a 4-day streak (cycle 5), 赵六 three days ago
		String sql = "UPDATE user SET signtime=?, continuous=? WHERE qq=? AND gid=?";
		// 86400000 ms is one day. The QQ numbers and group id are those of the rows created in the
		// first round for senders 3001 and 3004.
		QSet.db.execSQL(sql, new Object[] { System.currentTimeMillis() - 86400000L, 4, "512345001", "123456" });
		QSet.db.execSQL(sql, new Object[] { System.currentTimeMillis() - 3 * 86400000L, 4, "512345004", "123456" });
		// 笑话 switched off in its settings; the reloaded plug-ins (pull on the Plug-in tab) keep that
		PlugTest.plugRow(main, "笑话大全").findViewById(R.id.btn_plug_setting).performClick();
		PlugSettingActivity setting = Robolectric.buildActivity(PlugSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBox) ((ViewGroup) setting.findViewById(R.id.layout_plug_settinglist)).getChildAt(0)).setChecked(false);
		setting.onSavePlugSetting(null);
		ListView list = main.findViewById(R.id.list_plug);
		ListAdapter shown = list.getAdapter();
		TestHost.pull(list);
		// A new adapter on the list is the sign that the pulled reload has finished.
		TestHost.waitFor(() -> list.getAdapter() != shown);
		say(3001, "#签到", "#笑话", "#帮助");
		say(3004, "#签到");
		r = replies(4);
		// Yesterday's streak of 4 plus today makes 5, which meets the cycle of 5. The balance is
		// 200 + 100 + 300 bonus = 600.
		assertTrue(r, r.contains("【张三】签到成功,本次获得积分 100 已连续签到5天，额外奖励积分:300, 当前级别〖新兵〗 排名 1 积分 600\n"));
		// A three-day gap breaks the streak, so the count drops back to 1. The balance is 200 +
		// 100 = 300, ranked second behind 600.
		assertTrue(r, r.contains("【赵六】签到成功,本次获得积分 100 已连续签到1天， 当前级别〖新兵〗 排名 2 积分 300\n"));
		assertTrue(r, r.contains("【张三】　【笑话】功能未开启\n|"));
		assertTrue(r, r.contains("【每日签到】　指令: #签到\n") && r.contains("【计算器】　指令: #计算\n"));
		// Help lists only enabled plug-ins, so the disabled joke plug-in drops out.
		assertFalse(r, r.contains("【笑话大全】"));
	}
}
