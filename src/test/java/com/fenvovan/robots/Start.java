package com.fenvovan.robots;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvovan.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test; surefire's default names leave it out): runs the app under
 * Robolectric with the stand-in server, as a user would from the launcher, and prints what it shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		MainActivity main = TestHost.login();
		StandInServer server = TestHost.server;
		TabHost tabs = main.findViewById(R.id.tabhost);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			tabs.setCurrentTab(i);
			View tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView();
			names.append(((TextView) tab.findViewById(R.id.title)).getText()).append(' ');
		}
		tabs.setCurrentTab(0);
		System.out.println("== 标签: " + names);
		ExpandableListView friends = main.findViewById(R.id.list);
		ExpandableListAdapter fa = friends.getExpandableListAdapter();
		for (int g = 0; g < fa.getGroupCount(); g++) {
			System.out.println("== 好友分组 " + fa.getGroup(g));
			for (int c = 0; c < fa.getChildrenCount(g); c++)
				System.out.println("     " + text(fa.getChildView(g, c, false, null, friends), R.id.tv_nick));
		}
		ListView groups = main.findViewById(R.id.list_group);
		ListAdapter ga = groups.getAdapter();
		for (int i = groups.getHeaderViewsCount(); i < ga.getCount() - groups.getFooterViewsCount(); i++)
			System.out.println("== 群 " + text(ga.getView(i, null, groups), R.id.tv_groupTitle));
		System.out.println("== " + text(main.getWindow().getDecorView(), R.id.textView_ciku2));

		// the user turns the friend robot on, and the robot on for the first friend
		main.findViewById(R.id.btn_FriendRobotSwitch).performClick();
		System.out.println("== 设置: " + text(main.getWindow().getDecorView(), R.id.btn_FriendRobotSwitch));
		friends.expandGroup(0);
		View row = fa.getChildView(0, 0, true, null, friends);
		row.findViewById(R.id.checkBox_choose_friend).performClick();
		System.out.println("== " + text(row, R.id.tv_nick) + " " + text(row, R.id.tv_friend_status));

		// the system creates the bound ChatService; the friend 3001 types a message
		TestHost.service(main);
		server.friendMessage(3001, "你好");
		System.out.println("== 好友 3001 说: 你好");
		StandInServer.Record r = server.waitSent(0, 20000);
		System.out.println("== 机器人回复 " + (r == null ? "无" : r.to + ": " + r.text));
		ChatService.running = false;
	}

	private static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}
}
