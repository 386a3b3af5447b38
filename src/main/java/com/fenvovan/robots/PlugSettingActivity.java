/*
 * Builds an edit form for one installed plugin's settings and saves the edited values to
 * SharedPreferences. Each setting key carries a type prefix: "boolean:" becomes a CheckBox, while
 * "int:" and "string:" become a label plus an EditText. Each label's text is looked up under the
 * same key with the prefix replaced by "desc:". onCreate fills the view map from the plugin's
 * setting map, onSavePlugSetting copies widget values back into that map, and SaveSetting writes
 * it to a preferences file named after the plugin class.
 */
package com.fenvovan.robots;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlugSettingActivity extends Activity {

	private String name = "";
	private TextView tvPlugTitle;
	private Plug plug;
	private SharedPreferences user;
	private LinearLayout linearlayout;
	/**
	 * Maps each editable setting key to its widget; only keys found here are read back on save.
	 */
	private HashMap<String, View> view;
	/**
	 * Holds the map from plug.GetSetting(); onSavePlugSetting updates it in place before
	 * SaveSetting persists it.
	 */
	HashMap<String, Object> setting;

	/**
	 * Writes each typed entry under its full key, prefix included: "int:delay" holding 5 becomes
	 * putInt("int:delay", 5). Keys with any other prefix, such as "istring:", are skipped, and a
	 * value whose type does not match its prefix throws ClassCastException.
	 */
	public void SaveSetting() {
		Iterator iter = setting.keySet().iterator();
		SharedPreferences.Editor editor = user.edit();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			if (key.startsWith("int:")) {
				editor.putInt(key, (Integer) setting.get(key));
			} else if (key.startsWith("boolean:")) {
				editor.putBoolean(key, (Boolean) setting.get(key));
			} else if (key.startsWith("string:")) {
				editor.putString(key, (String) setting.get(key));
			} else if (key.startsWith("desc:")) {
				editor.putString(key, (String) setting.get(key));
			}
		}
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plug_setting);
		tvPlugTitle = (TextView) findViewById(R.id.tv_plugtitle);
		Intent intent = getIntent();

		name = intent.getStringExtra("name");

		view = new HashMap<String, View>();

		String desc = intent.getStringExtra("title") + "设置";
		tvPlugTitle.setText(desc);
		int textColor = Color.rgb(67, 67, 67);

		linearlayout = (LinearLayout) findViewById(R.id.layout_plug_settinglist);

		// Only a plugin present in QSet.plug gets a form; otherwise just the title shows and
		// setting stays null.
		if (QSet.plug.containsKey(name)) {
			plug = QSet.plug.get(name);
			// The preference file is named after the plugin's simple class name, so a class Echo
			// stores its settings in the file "Echo".
			user = getSharedPreferences(plug.getClass().getSimpleName(), MODE_PRIVATE);

			setting = plug.GetSetting();

			for (Map.Entry<String, Object> entry : setting.entrySet()) {
				final String key = entry.getKey().toString();

				if (key.startsWith("boolean:")) {
					String desc2 = (String) setting.get(key.replace("boolean:", "desc:"));
					CheckBox cb = new CheckBox(this);
					cb.setText(desc2);

					cb.setTextColor(textColor);
					cb.setChecked((Boolean) setting.get(key));
					linearlayout.addView(cb);
					view.put(key, cb);

				} else if (key.startsWith("int:")) {
					String desc2 = (String) setting.get(key.replace("int:", "desc:"));
					TextView tv = new TextView(this);
					tv.setTextColor(textColor);
					tv.setText(desc2);
					linearlayout.addView(tv);

					EditText et = new EditText(this);
					et.setText(String.valueOf((Integer) setting.get(key)));
					linearlayout.addView(et);
					view.put(key, et);
				} else if (key.startsWith("string:")) {
					String desc2 = (String) setting.get(key.replace("string:", "desc:"));
					TextView tv = new TextView(this);
					tv.setTextColor(textColor);
					tv.setText(desc2);
					linearlayout.addView(tv);

					EditText et = new EditText(this);
					et.setText(String.valueOf(setting.get(key)));
					linearlayout.addView(et);
					view.put(key, et);
				}
			}
			// The help text follows all setting fields.
			TextView tv = new TextView(this);
			tv.setTextColor(textColor);
			tv.setText("【操作说明】" + plug.getHelp());
			linearlayout.addView(tv);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (linearlayout != null)
			linearlayout.removeAllViews();
		if (view != null)
			view.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPlusBack(View view) {
		finish();
	}

	/**
	 * Copies widget values in map iteration order. At the first int field that does not parse,
	 * such as "12a", it shows a toast and returns without saving, though fields copied before it
	 * stay changed in memory.
	 */
	public void onSavePlugSetting(View v) {
		// 获取view中的设置信息
		for (Map.Entry<String, View> entry : view.entrySet()) {
			final String key = entry.getKey().toString();
			if (key.startsWith("int:")) {
				EditText et = (EditText) view.get(key);
				try {
					setting.put(key, Integer.parseInt(et.getText().toString()));
				} catch (NumberFormatException e) {
					Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (key.startsWith("string:")) {
				EditText et = (EditText) view.get(key);
				setting.put(key, et.getText().toString());
			} else if (key.startsWith("boolean:")) {
				CheckBox cb = (CheckBox) view.get(key);
				setting.put(key, cb.isChecked());
			}
		}

		SaveSetting();
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();

	}

}
