/*
 * Checks the launcher's two buttons. Login starts WebActivity with type "login" and LOGIN_URL.
 * Clean starts it with a "clean" extra; creating WebActivity from that intent shows the
 * "auto-login cleared" toast and finishes the activity at once.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher opens the login page, or clears the saved login. */
@RunWith(RobolectricTestRunner.class)
public class RobotMainActivityTest {

	@Test
	public void loginAndCleanOpenWebActivity() {
		RobotMainActivity launcher = Robolectric.buildActivity(RobotMainActivity.class).setup().get();
		launcher.findViewById(R.id.btnLogin).performClick();
		Intent login = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("login", login.getStringExtra("type"));
		assertEquals(RobotMainActivity.LOGIN_URL, login.getStringExtra("url"));

		launcher.findViewById(R.id.btnClean).performClick();
		Intent clean = shadowOf(launcher).getNextStartedActivity();
		assertTrue(clean.hasExtra("clean"));
		// Only create() runs, and it is enough to produce the toast and the finish.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, clean).create().get();
		assertEquals("清除自动登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
	}
}
