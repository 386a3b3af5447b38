package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.fenvovan.others.QSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: log in through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void loginOpensMainWithFriends() throws Exception {
		MainActivity main = TestHost.login();
		assertEquals(String.valueOf(TestHost.server.qq()), main.getIntent().getStringExtra("qq"));
		ExpandableListView friends = main.findViewById(R.id.list);
		assertEquals("好友(1)", friends.getExpandableListAdapter().getGroup(0));
		assertTrue(QSet.db.isOpen());
	}
}
