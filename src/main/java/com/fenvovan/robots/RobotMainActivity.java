/*
 * Start screen whose two handlers each open WebActivity. Login passes LOGIN_URL with type "login",
 * while clearing passes only the clean flag and no url or type.
 */
package com.fenvovan.robots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 启动界面：登录QQ，或清除自动登录
 */
public class RobotMainActivity extends Activity {
	// QQ网页登录页
	public static final String LOGIN_URL = "http://ui.ptlogin2.qq.com/cgi-bin/login?appid=501004106&s_url=http%3A%2F%2Fw.qq.com%2Fproxy.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robot_main);
	}

	public void onLogin(View view) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", LOGIN_URL);
		intent.putExtra("type", "login");
		startActivity(intent);
	}

	public void onClean(View view) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("clean", true);
		startActivity(intent);
	}
}
