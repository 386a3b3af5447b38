/*
 * Main screen of a QQ chat robot. It takes a logged-in web session from its launching Intent,
 * fetches friend and group lists on background threads, and binds ChatService with the session
 * values. Background work reports back only through myHandler, whose message codes move parsed
 * data into the list adapters on the main thread. Settings are kept both in the "qqrobot"
 * SharedPreferences and in static QSet fields. A SQLite table ciku holds keyword/reply pairs, jar
 * plugins load after a per-device key check, and MD5 keys in preferences unlock group and paid
 * features.
 */
package com.fenvovan.robots;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.fenvovan.listview.MyExpandableListView;
import com.fenvovan.listview.MyListView;
import com.fenvovan.others.Backup;
import com.fenvovan.others.ImportDialog;
import com.fenvovan.others.MD5;
import com.fenvovan.others.MD5Util;
import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UpdatePointsNotifier so AppConnect can report the user's point balance through
 * getUpdatePoints and getUpdatePointsFailed. That balance drives group-feature activation through
 * handler message 16.
 */
public class MainActivity extends Activity implements UpdatePointsNotifier {
	/**
	 * Label for the row count of the local reply table; both cikucount and totalImport are written
	 * into it.
	 */
	private TextView tvCiku2 = null;
	/**
	 * Row count measured after the last import or after a cancelled download; handler case 0
	 * displays it.
	 */
	private int totalImport = 0;
	/**
	 * Both callbacks are empty: the binding starts ChatService with the session extras and keeps
	 * it bound, and the binder is never used.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
		}

		public void onServiceDisconnected(ComponentName componentName) {
		}
	};
	/**
	 * Value of msg.what that onImportCiku sends when an import ends; it is handled as case 0.
	 */
	static final int SystemMsg = 0;
	static final int NormalMsg = 1;
	static public boolean start = false;
	private long currentTime;
	private long startTime;
	private SharedPreferences user;
	/**
	 * Row count of the ciku table. loadSetting and onImportCiku set it, onAddCiku adds one, and
	 * onBtnClearDb zeroes it. Below 100 after the groups load, the user is asked to import; above
	 * 5000, export asks for confirmation first.
	 */
	private long cikucount = 0;
	private EditText edtUnknowCh = null;
	private EditText edtRobotname = null;
	private CheckBox cbLoadFriendIcon = null, cbEnableFengCi = null,
			chbUsePound = null, cbLoadGroupIcon = null;
	private CheckBox cbNotMatchReply = null;
	private CheckBox cbControlRobot = null;
	private CheckBox cbSendSingle = null;
	private CheckBox chbUseNetWord = null;
	private ProgressDialog pd;
	/**
	 * Values for the pathType of onImportCiku: PATHASSETS reads an entry from the bundled zip
	 * asset, and any other value reads a file path.
	 */
	public final int PATHSDCARD = 1;
	public final int PATHASSETS = 0;
	/**
	 * IMPORTUPDATE replaces the ciku table and IMPORTADD appends to it. IMPORTADD is also the
	 * request code used to start PlugDownloadActivity.
	 */
	public final int IMPORTADD = 1;
	public final int IMPORTUPDATE = 0;
	/**
	 * Row data for the group and plugin lists. onCreate creates them, so handler cases 9 and 15
	 * rely on onCreate having run first.
	 */
	private List<Map<String, Object>> grouplistItems = null,
			pluglistItems = null;
	/**
	 * Friend list in expandable form: one header map per category under the key "group", plus a
	 * parallel list of child rows at the same index.
	 */
	private List<Map<String, String>> friendGrouplistItems = null;
	private List<List<Map<String, Object>>> friendChildlistItems = null;
	/**
	 * Set once loadList has bound ChatService. Each unbindService checks it first and then clears
	 * it, so the connection is unbound at most once.
	 */
	private boolean mIsBound;
	private ImportDialog importdialog = null;

	/**
	 * Group list endpoint; loadGroups posts the session hash and vfwebqq to it.
	 */
	private static String getgroup_url = "http://s.web2.qq.com/api/get_group_name_list_mask2";

	/**
	 * Every background thread in this activity reports here, so UI and list changes run on the
	 * main thread. msg.what selects the action, and the data travels in the Bundle or in msg.obj.
	 */
	private Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Import finished: closes the progress dialog shown by case 6, then shows totalImport
			// and the result text.
			case 0:
				pd.dismiss();
				String result = msg.getData().getString("message");
				tvCiku2.setText("本地词库量:" + String.valueOf(totalImport));
				Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG)
						.show();
				break;
			case 1:
				pd.dismiss();
				break;
			// Elapsed time since startTime, split into whole days, hours and minutes. For example,
			// 90,000,000 ms gives 1 day, 25 − 24 = 1 hour and 1500 − 1440 − 60 = 0 minutes.
			case 2:
				currentTime = System.currentTimeMillis();
				long costTime = currentTime - startTime;
				long days = costTime / (1000 * 60 * 60 * 24);
				long hours = (costTime / (1000 * 60 * 60) - 24 * days);
				long minutes = costTime / (1000 * 60) - 24 * days * 60 - 60
						* hours;
				break;
			// Stores true under the "key" preference and thanks the user.
			case 3:
				Toast.makeText(MainActivity.this, "激活成功，感谢您对本应用的支持",
						Toast.LENGTH_LONG).show();
				SharedPreferences.Editor userWrite = user.edit();
				userWrite.putBoolean("key", true);
				userWrite.commit();
				break;
			// Generic message used by MsgBox and ExportTotxt: it closes the progress dialog and
			// toasts the "text" string.
			case 4:
				pd.dismiss();
				String text = msg.getData().getString("text");
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG)
						.show();
				break;
			// Shows the shared progress dialog with the given text; a later message must dismiss
			// it.
			case 6:
				String message = msg.getData().getString("message");
				pd.setMessage(message);
				pd.show();
				break;
			// Friends JSON from loadFriends. A null body (failed request) or a non-zero retcode
			// leaves the current lists unchanged.
			case 8:
				String friend_json = msg.getData().getString("friend_json");
				if (friend_json != null)
					try {
						JSONObject jsonobject = new JSONObject(friend_json);
						if (jsonobject.getInt("retcode") == 0) {
							JSONObject resultobject = jsonobject
									.getJSONObject("result");
							JSONArray categories = resultobject
									.getJSONArray("categories");
							// Index 0 is added first under a fixed name, ahead of the categories
							// from the response, so friends whose categories value is 0 get a
							// header too.
							categorysItems.clear();
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("index", 0);
							map.put("name", "好友");
							categorysItems.add(map);
							for (int i = 0; i < categories.length(); i++) {
								JSONObject category = categories
										.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("index", category.get("index"));
								item.put("name", category.get("name"));
								categorysItems.add(item);
							}
							JSONArray friends = resultobject
									.getJSONArray("friends");
							friendItems.clear();
							for (int i = 0; i < friends.length(); i++) {
								JSONObject friend = friends
										.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("flag", friend.getInt("flag"));
								// The robot and autochat flags start at 0 in every freshly parsed
								// list.
								item.put("robot", 0);
								item.put("autochat", 0);
								item.put("uin", friend.getLong("uin"));
								item.put("categories",
										friend.get("categories"));
								friendItems.add(item);
							}
							JSONArray markNames = resultobject
									.getJSONArray("marknames");
							// Remark names keyed by uin; loadFriendsItem shows them in place of
							// nicknames.
							fmarksname.clear();
							for (int i = 0; i < markNames.length(); i++) {
								JSONObject markName = markNames
										.getJSONObject(i);
								fmarksname.put(markName.getLong("uin"),
										markName.getString("markname"));
							}
							// info is read by position in loadFriendsItem, which pairs info entry
							// j with friends entry j.
							JSONArray info = resultobject.getJSONArray("info");
							infoItems.clear();
							for (int i = 0; i < info.length(); i++) {
								JSONObject person = info.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("flag", person.getInt("flag"));
								item.put("uin", person.getLong("uin"));
								item.put("nick", person.getString("nick"));
								infoItems.add(item);
							}
							// Regroups the parsed lists into headers and children, then replaces
							// the adapter.
							loadFriendsItem();
							updateFriendList();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				break;
			// Groups JSON from loadGroups. This is the last step of the first load, so it closes
			// the progress dialog even when parsing fails.
			case 9:
				pd.dismiss();
				String group_json = msg.getData().getString("group_json");
				if (group_json != null)
					try {
						JSONObject groupobject = new JSONObject(group_json);
						if (groupobject.getInt("retcode") == 0) {
							JSONObject resultobject = groupobject
									.getJSONObject("result");
							JSONArray marknames = resultobject
									.getJSONArray("gmarklist");
							// Group remark names keyed by gid; they take precedence over the
							// server's group name.
							Map<Long, String> markname = new HashMap<Long, String>();
							for (int i = 0; i < marknames.length(); i++) {
								JSONObject json = marknames.getJSONObject(i);
								markname.put(json.getLong("uin"),
										json.getString("markname"));
							}// 获取到群备注
							JSONArray groupItems = resultobject
									.getJSONArray("gnamelist");
							grouplistItems.clear();
							for (int i = 0; i < groupItems.length(); i++) {
								JSONObject group = groupItems
										.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								if (markname.containsKey(group
										.getLong("gid"))) {
									item.put("name", markname.get(group
											.getLong("gid")));
								} else {
									item.put("name",
											group.getString("name"));
								}
								// uin holds the group's code string and gid holds the gid number
								// as a string. This session's vfwebqq is copied into each row.
								item.put("uin", group.getString("code"));
								item.put("gid",
										String.valueOf(group
												.getLong("gid")));
								item.put("vfwebqq", vfwebqq);
								item.put("robot", 0);
								item.put("autochat", 0);
								grouplistItems.add(item);
							}
							updateGroupsList();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				// A table with fewer than 100 rows triggers the import prompt of case 13.
				// cikucount is already set here because onCreate calls loadSetting before
				// loadList.
				if (cikucount < 100) {
					Message msg2 = new Message();
					msg2.what = 13;
					myHandler.sendMessage(msg2);
					break;
				}
				break;
			// Logout or forced offline: the stored cookie is cleared in both QSet.webqq and the
			// preferences. kick chooses between a dialog that waits for the user and a short toast
			// followed by an immediate return to RobotMainActivity.
			case 10:
				pd.dismiss();
				QSet.webqq.setCookie("");
				SharedPreferences.Editor userWrite2 = user.edit();
				userWrite2.putString("cookie", "");
				userWrite2.commit();
				boolean kick = msg.getData().getBoolean("kick");
				if (kick) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle("下线通知")
							.setMessage("您的帐号在另一地方登录，您已被迫下线")
							.setIcon(null)
							.setPositiveButton("关闭",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WebActivity.removeAllCookie();
											Intent intent = new Intent(
													MainActivity.this,
													RobotMainActivity.class);
											startActivity(intent);
											MainActivity.this.finish();
										}
									}).create().show();
				} else {
					Toast.makeText(MainActivity.this, "注销成功",
							Toast.LENGTH_SHORT).show();
					WebActivity.removeAllCookie();
					Intent intent = new Intent(MainActivity.this,
							RobotMainActivity.class);
					startActivity(intent);
					MainActivity.this.finish();
				}
				break;
			// Closes the progress dialog and rebuilds the group adapter from grouplistItems as it
			// stands.
			case 12:
				pd.dismiss();
				updateGroupsList();
				break;
			// Offers to open the import dialog when the reply table holds fewer than 100 rows.
			case 13:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setMessage("未发现聊天词库，是否马上导入");
				builder.setTitle("温馨提示");
				builder.setPositiveButton("好的",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								importdialog.show();
								importdialog.setMain();
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				break;
			case 15:
				// 插件表在主线程换入，列表控件读的就不会在后台被改
				pluglistItems.clear();
				// msg.obj is the list built by initPlug. Copying it into the existing list, rather
				// than replacing the field, means every holder of pluglistItems sees the new rows.
				pluglistItems.addAll((List<Map<String, Object>>) msg.obj);
				updatePlugList();
				break;
			case 16:
				// Points result from getUpdatePoints. When QSet.need is 0, activation is free and
				// no points are spent.
				if(QSet.need==0){
					try {
						// Storing the MD5 of the salt plus the IMEI under "sn" is what check()
						// compares on later resumes, so the activation persists.
						user.edit().putString("sn", MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)).commit();
						// The label changes only while the group robot is not running; a running
						// robot keeps its stop label.
						if(!QSet.jihuo&&!QSet.StartGroupRobot)
							btnGroupRobotSwitch.setText("开启群机器人功能");
						QSet.jihuo = true;
						Toast.makeText(MainActivity.this, "恭喜！群功能激活成功！", Toast.LENGTH_LONG).show();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					break;
				}
				// Deducts points locally and through AppConnect only when features are not yet
				// activated and the balance covers the cost. For example, point 120 and need 100
				// leave 20 and spend 100.
				if (!QSet.jihuo && QSet.point >= QSet.need) {
					try {
						QSet.point -= QSet.need;
						user.edit().putString("sn", MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)).commit();
						AppConnect.getInstance(MainActivity.this).spendPoints(QSet.need, MainActivity.this);
						if(!QSet.StartGroupRobot)
							btnGroupRobotSwitch.setText("开启群机器人功能");
						QSet.jihuo = true;
						Toast.makeText(MainActivity.this, "群功能激活成功！", Toast.LENGTH_LONG).show();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
				break;
			case 17:
				Toast.makeText(MainActivity.this, "请开启网络后重试！", Toast.LENGTH_LONG).show();
				break;
			// verify.php answered "ok" (see onResume). Both keys that check() and PayCheck()
			// compare are written, so the next onResume treats the device as paid and activated,
			// and the ad banner is hidden now.
			case 18:
				try {
					user.edit().putString("sn", MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)).commit();
					user.edit().putString("agrj.cn", MD5.getMD5("http://qqrobot.example/robot/" + QSet.imei)).commit();
					Toast.makeText(MainActivity.this, R.string.jihuosuccess, Toast.LENGTH_LONG).show();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				findViewById(R.id.AdLinearLayout).setVisibility(View.GONE);
				if (!QSet.jihuo &&!QSet.StartGroupRobot)
					btnGroupRobotSwitch.setText("开启群机器人功能");
				QSet.jihuo = true;
				break;
			}
		}
	};

	/**
	 * Session token from the Intent. Every list request sends it, and it is copied into each
	 * friend and group row.
	 */
	private String vfwebqq = "";

	/**
	 * Export folder, appended to the external storage root.
	 */
	private String exportTo = "/ciku/";

	/**
	 * 显示获取积分界面
	 */
	private void GoToEarn(int needPoint) {
		// Item 0 opens the AppConnect offer list for earning points; the balance arrives later
		// through getUpdatePoints. Item 1 starts a payment.
		final String[] data =new String[] { "获取" + needPoint + "积分激活群功能","购买付费用户免积分去广告"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon2);
		builder.setTitle("激活群机器人功能");
		builder.setItems(data, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					AppConnect.getInstance(MainActivity.this).showAppOffers(MainActivity.this);
				}else if(which == 1){
					Paypage();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 导出词库到txt
	 */
	private void ExportTotxt() {
		// The file name is chosen before the thread starts, so every row goes into the same file.
		final String filename = generateFileName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data2 = new Bundle();
				data2.putString("message", "正在导出词库,请稍等");
				Message msg2 = new Message();
				msg2.setData(data2);
				msg2.what = 6;
				myHandler.sendMessage(msg2);
				File sdCardDir = new File(Environment
						.getExternalStorageDirectory() + exportTo);// 词库导出目录
				if (!sdCardDir.exists()) {
					sdCardDir.mkdirs();
				}
				Cursor c = QSet.db.rawQuery("SELECT * FROM ciku", null);
				// The file is reopened in append mode for each row and closed in finally, so a
				// failure on one row is logged and the loop moves on to the next.
				while (c.moveToNext()) {
					BufferedWriter writer = null;
					try {
						writer = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(
										Environment
												.getExternalStorageDirectory()
												+ exportTo + filename + ".txt",
										true)));
						// Each row is written as a keyword line, a reply line and a blank line.
						// This is the layout onImportCiku splits on, so an exported file can be
						// imported again.
						writer.write(c.getString(c.getColumnIndex("chat1"))
								+ "\r\n"
								+ c.getString(c.getColumnIndex("chat2"))
								+ "\r\n\r\n");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Message 4 closes the progress dialog opened by message 6 and shows the file
				// path.
				Bundle data = new Bundle();
				data.putString("text", "导出词库成功"
						+ "+\r\n"
						+ Environment.getExternalStorageDirectory()
								+ exportTo + filename + ".txt");
				Message msg = new Message();
				msg.setData(data);
				msg.what = 4;
				myHandler.sendMessage(msg);
				c.close();
			}
		}).start();
	}

	/**
	 * 通过Handler显示消息
	 */
	private void MsgBox(String message) {
		// Sends the text through case 4, so it can be called from any thread. Case 4 also
		// dismisses the progress dialog.
		Bundle data2 = new Bundle();
		data2.putString("text", message);
		Message msg2 = new Message();
		msg2.setData(data2);
		msg2.what = 4;
		myHandler.sendMessage(msg2);
	}

	private boolean PayCheck() {
		// 使用MD5验证
		try {
			// Paid status is true only when the "agrj.cn" preference equals the MD5 of the fixed
			// URL prefix plus this device's IMEI. A missing key, any other value or a missing MD5
			// algorithm yields false.
			String md5 = user.getString("agrj.cn", "http://qqrobot.example");
			if (md5.equals(MD5.getMD5("http://qqrobot.example/robot/" + QSet.imei)))
				return true;
		} catch (NoSuchAlgorithmException e) {

		}
		return false;
	}

	/**
	 * Receives the PayConnect payment result; resultCode 0 is treated as success.
	 */
	private class MyPayResultListener implements PayResultListener {

		@Override
		public void onPayFinish(Context context, final String orderId,
				int resultCode, String resultString, final int payType,
				final float amount, final String goodsName) {
			
			if (resultCode == 0) {
				System.out.println("支付成功...");
				// 上传订单信息到服务器，附带签名
				findViewById(R.id.AdLinearLayout).setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(),
						resultString + "：" + amount + "元", Toast.LENGTH_LONG)
						.show();
				PayConnect.getInstance(MainActivity.this)
				.closePayView(context);
				// The form includes a sign field: the MD5 of orderId, userId and amount
				// concatenated with the salt string.
				final String para = "order_id=" + orderId
						+ "&app_id=YOUR_APP_ID&user_id="
						+ userId
						+ "&pay_type="
						+ payType
						+ "&result_code="
						+ resultCode
						+ "&result_string="
						+ resultString
						+ "&amount="
						+ amount
						+ "&goodsname="
						+ goodsName
						+ "&sign="
						+ MD5Util.MD5(orderId
								+ userId + amount
								+ "YOUR_SIGN_SALT");
				// The network post runs off the main thread; the server's reply is only printed.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String rs = QSet.webqq
								.postUrl(
										"http://qqrobot.example/robot/payreceve.php",
										para);
						System.out.println("支付结果:"+rs);
					
					}
				}).start();
			
				// Writes both keys so check() and PayCheck() succeed on later resumes, then
				// activates group features for this run.
				try {
					user.edit().putString("sn", MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)).commit();
					user.edit().putString("agrj.cn", MD5.getMD5("http://qqrobot.example/robot/" + QSet.imei)).commit();
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				findViewById(R.id.AdLinearLayout).setVisibility(View.GONE);
				if (!QSet.jihuo &&!QSet.StartGroupRobot)
					btnGroupRobotSwitch.setText("开启群机器人功能");
				QSet.jihuo = true;
				// The order is confirmed with PayConnect only after the local state has been
				// updated.
				PayConnect.getInstance(MainActivity.this).confirm(orderId,
						payType);

			} else {
				Toast.makeText(getApplicationContext(), resultString,
						Toast.LENGTH_LONG).show();
			}
			
		}

	}

	final String goodsDesc="购买付费用户可激活所有功能，去广告免积分下载所有插件";
	/**
	 * Set to the IMEI in onResume; used as the payment user id and inside signatures.
	 */
	String userId = "";
	private void PayView() {
		// The order id is the current time in milliseconds. The price comes from QSet.registMoney,
		// and the result goes to MyPayResultListener.
		String orderid = System.currentTimeMillis() + "";

		PayConnect.getInstance(this).pay(this, orderid, userId, QSet.registMoney,
				 "QQ群机器人v4免积分去广告", goodsDesc, "", new MyPayResultListener());

	}
	private void Paypage() {
		// Same payment request as PayView; GoToEarn calls this one.
		String orderid = System.currentTimeMillis() + "";

		PayConnect.getInstance(this).pay(this, orderid, userId, QSet.registMoney,
				"QQ群机器人v4免积分去广告", goodsDesc, "", new MyPayResultListener());

	}
	/**
	 * 验证
	 */
	private boolean check() {
		// 使用MD5验证
		try {
			// Group activation check: "sn" must equal the MD5 of the salt plus the IMEI. The
			// default "hello" is read when nothing has been stored yet.
			String md5 = user.getString("sn", "hello");
			if (md5.equals(MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)))
				return true;
		} catch (NoSuchAlgorithmException e) {

		}
		return false;
	}

	/**
	 * 根据当前时间生成文件名
	 */
	private String generateFileName() {
		// Fourteen digits of local time followed by an unpadded random number from 0 to 9999, so
		// names are 15 to 18 digits long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(new Date());
		Random rand = new Random();
		int r = rand.nextInt(10000);
		return new StringBuffer().append(s).append(r).toString();
	}

	/**
	 * 获取assets中文件的MD5值
	 */
	private String getFileMD5(String filePath) {
		// Reads the named asset, not a file on disk, in 1 KB blocks. Returns null if the asset
		// cannot be opened or read, otherwise the digest as lowercase hex built through
		// BigInteger.
		MessageDigest digest = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			InputStream in = this.getResources().getAssets().open(filePath);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	/*
	 * 计算g_tk
	 */
	private int getG_TK(String skey) {
		// Adds (hash << 5) plus each char to hash, which is hash = hash*33 + c starting from 5381.
		// int overflow wraps, and the mask keeps the result non-negative. For skey "a": 5381*33 +
		// 97 = 177670.
		int hash = 5381;
		for (int i = 0; i < skey.length(); ++i) {
			hash += (hash << 5) + skey.charAt(i);
		}
		return hash & 0x7fffffff;
	}

	/**
	 * 获得机器可用的内存空间
	 */
	public long getAvailMemory(Context mContext) {
		ActivityManager.MemoryInfo info = null;
		ActivityManager am = null;
		// Returns available memory in KB: availMem bytes divided by 1024, so 2,097,152 bytes gives
		// 2048.
		am = (ActivityManager) mContext
				.getSystemService(ACTIVITY_SERVICE);
		info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem / 1024;

	}

	private String getTotalMemory() {
		// The first line of /proc/meminfo reads "MemTotal: <n> kB". Field 1 is n in KB, and
		// multiplying by 1024 gives bytes, so 1024000 kB becomes 1,048,576,000 bytes. After an
		// IOException the size stays 0.
		String path = "/proc/meminfo";// 系统内存信息文件
		String firstLine;
		String[] fields;
		long initial_memory = 0;

		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();

			fields = firstLine.split("\\s+");

			initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
			reader.close();
		} catch (IOException e) {
		}
		return Formatter.formatFileSize(getBaseContext(), initial_memory);// Byte转换为KB或者MB，内存大小规格化

	}

	private GroupsAdapter groupadapter = null;

	private PlugsAdapter plugadapter = null;

	private MyListView pluglistview = null;

	private MyListView grouplistview = null;

	/**
	 * onSaveSetting sets these two flags to false. The next switch to the matching tab then
	 * rebuilds that list's adapter and sets the flag back to true.
	 */
	private boolean hasSwitchFlist = true;

	private boolean hasSwitchGlist = true;

	private CheckBox cbAutoCardRename = null;

	private EditText edtCardFemale = null;

	private EditText edtCardMale = null;

	private EditText edtWelcome = null;

	private EditText edtCoinName = null;

	private EditText edtDefaultMoney = null;

	private EditText edtrefuseWord = null;

	private EditText edtRank = null;

	private CheckBox cbSendWarnWord = null;

	private EditText editWarnTimesWord = null;

	private EditText edtpenaltyWord = null;

	/**
	 * Called from the startup thread, the refresh task, onActivityResult and removePlug, so it is
	 * synchronized to keep two rebuilds of QSet.plug from running at once.
	 */
	private synchronized void initPlug() {
		QSet.plug.clear();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		File _folder = getDir("plug", MODE_PRIVATE);
		String extdir = _folder.getAbsolutePath();
		String[] _f = {"plug_qiandao","plug_tianqi","plug_jisuanqi","plug_xiaohua"};
		String[] _md5 = {"1738dbf98c08318cc73d4c6cb68cc055","cd2b59d24f0ab1b88c335b98af47c52f","ce1abec79a8313625a48c33f445d25a1","a53fef37b77376054af9d1006e53e3c5"};
		String tmpfn = "";
		// Bundled plugins: each jar is copied from assets only if it is missing. When the asset's
		// digest matches the expected value, a per-device verify key is written into the
		// SharedPreferences file named after that plugin.
		for(int i=0;i<_f.length;i++){
			tmpfn = _f[i];
			copy(this, tmpfn+".jar", extdir, tmpfn+".jar");
			if(isSameMd5(tmpfn+".jar", _md5[i])){
				try {
					getSharedPreferences(tmpfn, Context.MODE_PRIVATE)
					.edit()
					.putString(
							"istring:verify",
							MD5.getMD5(tmpfn.replace(".jar", "")+"YOUR_SIGN_SALT"
										+ QSet.imei)).commit();
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Every jar in the folder is tried, bundled or downloaded. The class must be
		// com.fenvovan.robots.plug.ext plus the file name without .jar. It is kept only if its
		// "istring:verify" setting equals the MD5 of that name, the salt and the IMEI.
		for (File _file : _folder.listFiles()) {
			String filename = _file.getName();
			if (filename.endsWith(".jar")) {
				DexClassLoader cl = new DexClassLoader(extdir + File.separator
						+ filename, extdir, null, getClassLoader());
				try {
					Class libProviderClazz = cl
							.loadClass("com.fenvovan.robots.plug.ext."
									+ filename.replace(".jar", ""));
					Plug inter = (Plug) libProviderClazz.newInstance();
					// The activity is passed to init before GetSetting is read.
					inter.init(MainActivity.this);
					String verify = (String) inter.GetSetting().get(
							"istring:verify");
					if (verify.equals(MD5.getMD5(filename.replace(".jar", "")+"YOUR_SIGN_SALT"
									+ QSet.imei))) {  
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", inter.PlugName());
						map.put("versionCode", inter.getVersionCode());
						map.put("versionName", inter.getVersionName());
						map.put("title", inter.getTitle());
						map.put("desc", inter.getDesc());
						map.put("filename", extdir + File.separator + filename);
						map.put("price", 0);
						map.put("class", inter.getClass().getSimpleName());
						items.add(map);
						QSet.plug.put(inter.PlugName(), inter);
					}
				} catch (Exception e) {
					// Any failure, such as a missing class, a wrong type or a null verify value,
					// skips only that jar.
					e.printStackTrace();
				}
			}
		}
		// The finished list goes to case 15 instead of being written here, because this method
		// runs on background threads.
		myHandler.obtainMessage(15, items).sendToTarget();
	}

	private boolean isSameMd5(String filename, String md5) {
		// True when the asset's digest string equals md5 exactly.
		String md5Str = getFileMD5(filename);
		if (md5Str.equals(md5))
			return true;
		return false;
	}

	/*
	 * 获取好友
	 */
	private void loadFriends() {
		// Runs on a background thread, from loadList or the pull-to-refresh task. The JSON reply,
		// which may be null, is passed to case 8.
		QSet.webqq
				.updateRefer("http://s.web2.qq.com/proxy.html?v=20130916001&callback=1&id=1");
		String friend_json = QSet.webqq
				.postUrl(
						"http://s.web2.qq.com/api/get_user_friends2",
						"r={\"vfwebqq\":\""
								+ vfwebqq
								+ "\","
								+ "\"hash\":\""
								+ hash
								+ "\"}");
		System.out.println("好友:" + friend_json);

		Bundle data2 = new Bundle();
		data2.putString("friend_json", friend_json);
		Message msg2 = new Message();
		msg2.setData(data2);
		msg2.what = 8;
		myHandler.sendMessage(msg2);
	}

	private void loadFriendsItem() {
		// Builds one header and one child list per category, in categorysItems order. A friend
		// goes under the category whose index equals its categories value. Its row takes uin and
		// nick from infoItems at the same position j, with a remark name preferred. Three friends
		// in index 0 give the header "好友(3)".
		friendChildlistItems.clear();
		friendGrouplistItems.clear();
		for (int i = 0; i < categorysItems.size(); i++) {
			int count = 0;
			Map<String, String> groupmap = new HashMap<String, String>();
			String name = (String) categorysItems.get(i).get("name");
			int index = (Integer) categorysItems.get(i).get("index");
			List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
			for (int j = 0; j < friendItems.size(); j++) {
				if ((Integer) friendItems.get(j).get("categories") == index) {
					Map<String, Object> map = new HashMap<String, Object>();
					if (fmarksname.containsKey(infoItems.get(j).get("uin"))) {
						map.put("nick", fmarksname.get(infoItems.get(j).get(
								"uin")));
					} else {
						map.put("nick", infoItems.get(j).get("nick"));
					}
					map.put("uin", infoItems.get(j).get("uin"));
					map.put("robot", infoItems.get(j).get("robot"));
					map.put("vfwebqq", vfwebqq);
					groupList.add(map);
					count++;
				}
			}
			groupmap.put("group", name + "(" + String.valueOf(count) + ")");
			friendGrouplistItems.add(groupmap);
			friendChildlistItems.add(groupList);
		}
	}

	/**
	 * 获取群列表
	 */
	private void loadGroups() {
		// Same request pattern as loadFriends; the reply is passed to case 9.
		QSet.webqq
				.updateRefer("http://s.web2.qq.com/proxy.html?v=20110412001&callback=1&id=3");
		String params = "r={\"hash\":\"" + hash + "\",\"vfwebqq\":\"" + vfwebqq+"\"}";
		String group_json = QSet.webqq.getGroupList(getgroup_url, params);
		System.out.println(group_json);
		Bundle data2 = new Bundle();
		data2.putString("group_json", group_json);
		Message msg2 = new Message();
		msg2.setData(data2);
		msg2.what = 9;
		myHandler.sendMessage(msg2);

	}

	/**
	 * 根据URL获取网络图片
	 */
	public static Drawable loadImageFromUrl(String url) {

		URL imageUrl;

		InputStream in = null;

		try {

			// Opens the URL content as a stream and decodes it into a Drawable; URL and IO errors
			// are only logged.
			imageUrl = new URL(url);

			in = (InputStream) imageUrl.getContent();

		} catch (MalformedURLException e1) {

			e1.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return Drawable.createFromStream(in, "src");

	}

	/**
	 * 加载列表线程
	 * 
	 * @param hash
	 */
	private void loadList(String hash) {
		// Friends are fetched, then groups, and only then is ChatService bound, all on one
		// background thread. The session values from the Intent go to the service as extras.
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadFriends();
				loadGroups();
				Intent intent = new Intent(MainActivity.this,
						ChatService.class);
				intent.putExtra("clientid", clientid);
				intent.putExtra("psessionid", psessionid);
				intent.putExtra("vfwebqq", vfwebqq);
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				mIsBound = true;
			}
		}).start();
	}

	/**
	 * 加载设置
	 */
	private void loadSetting() {

		// Each setting reads its preference with the current QSet value as the default, then
		// mirrors it into its widget. Value types must match onSaveSetting: DefaultMoney is read
		// with getInt, while warnTimesWord and penaltyWord are strings parsed here.
		Cursor c = QSet.db.rawQuery("SELECT * FROM ciku", null);
		cikucount = c.getCount();
		c.close();
		tvCiku2.setText("本地词库量：" + String.valueOf(cikucount));

		QSet.robotname = user.getString("robotname", "小艾机器人");
		edtRobotname.setText(QSet.robotname);

		QSet.loadFriendImg = user.getBoolean("loadfriendicon",
				QSet.loadFriendImg);
		cbLoadFriendIcon.setChecked(QSet.loadFriendImg);

		QSet.loadGroupImg = user.getBoolean("loadgroupicon", QSet.loadGroupImg);
		cbLoadGroupIcon.setChecked(QSet.loadGroupImg);

		QSet.unknowch = user.getString("unknowch", QSet.unknowch);
		edtUnknowCh.setText(QSet.unknowch);

		QSet.robotname = user.getString("robotname", QSet.robotname);
		edtRobotname.setText(QSet.robotname);

		QSet.UseFenCi = user.getBoolean("EnableFengCi", QSet.UseFenCi);
		cbEnableFengCi.setChecked(QSet.UseFenCi);

		QSet.Usepound = user.getBoolean("UsePound", QSet.Usepound);
		chbUsePound.setChecked(QSet.Usepound);

		QSet.usenetword = user.getBoolean("usenetword", QSet.usenetword);
		chbUseNetWord.setChecked(QSet.usenetword);

		QSet.notmatchreply = user.getBoolean("notmatchreply", QSet.notmatchreply);
		cbNotMatchReply.setChecked(QSet.notmatchreply);

		QSet.allctrlrobot = user.getBoolean("allctrlrobot", QSet.allctrlrobot);
		cbControlRobot.setChecked(QSet.allctrlrobot);

		QSet.sendsess = user.getBoolean("sendsess", QSet.sendsess);
		cbSendSingle.setChecked(QSet.sendsess);

		// The stored value is the id of the checked button; the default is the allow button. If it
		// matches none of the three, no button is checked and the QSet flags keep their previous
		// values.
		long radioFchecked = user.getLong("radiofchecked",
				radioFansAllow.getId());
		if (radioFchecked == radioFansAllow.getId()) {
			radioFansAllow.setChecked(true);
			QSet.AutoAllowFriend = true;
			QSet.AutoDeny = false;
			QSet.AddFriendNone = false;
		} else if (radioFchecked == radioFansDeny.getId()) {
			radioFansDeny.setChecked(true);
			QSet.AutoAllowFriend = false;
			QSet.AutoDeny = true;
			QSet.AddFriendNone = false;
		} else if (radioFchecked == radioFansNone.getId()) {
			radioFansNone.setChecked(true);
			QSet.AutoAllowFriend = false;
			QSet.AutoDeny = false;
			QSet.AddFriendNone = true;
		}

		QSet.fanAllowWord = user.getString("fanAllowWord", QSet.fanAllowWord);
		edtFanAllowVerify.setText(QSet.fanAllowWord);

		QSet.DenyFansMsg = user.getString("DenyFansRaeson", QSet.DenyFansMsg);
		edtDenyFansRaeson.setText(QSet.DenyFansMsg);

		long radioGchecked = user.getLong("radiogchecked",
				radioGroupAllow.getId());
		if (radioGchecked == radioGroupAllow.getId()) {
			radioGroupAllow.setChecked(true);
			QSet.AutoGroupAllow = true;
			QSet.AutoGroupNone = false;
			QSet.AutoGroupDeny = false;
		} else if (radioGchecked == radioGroupDeny.getId()) {
			radioGroupDeny.setChecked(true);
			QSet.AutoGroupAllow = false;
			QSet.AutoGroupNone = false;
			QSet.AutoGroupDeny = true;
		} else if (radioGchecked == radioGroupNone.getId()) {
			radioGroupNone.setChecked(true);
			QSet.AutoGroupAllow = false;
			QSet.AutoGroupNone = true;
			QSet.AutoGroupDeny = false;
		}

		QSet.DenyGroupMsg = user.getString("GroupRaeson", QSet.DenyGroupMsg);
		edtDenyGroupRaeson.setText(QSet.DenyGroupMsg);

		QSet.groupAllowWord = user.getString("groupAllowWord",
				QSet.groupAllowWord);
		edtGroupAllowVerify.setText(QSet.groupAllowWord);

		QSet.welcome = user.getString("welcome", QSet.welcome);
		edtWelcome.setText(QSet.welcome);

		QSet.CoinName = user.getString("CoinName", QSet.CoinName);
		edtCoinName.setText(QSet.CoinName);

		QSet.DefaultMoney = user.getInt("DefaultMoney", QSet.DefaultMoney);
		edtDefaultMoney.setText(String.valueOf(QSet.DefaultMoney));

		QSet.penaltyWord = Integer.parseInt(user.getString("penaltyWord",
				String.valueOf(QSet.penaltyWord)));
		edtpenaltyWord.setText(String.valueOf(QSet.penaltyWord));

		QSet.Rank = user.getString("Rank", QSet.Rank);
		edtRank.setText(QSet.Rank);

		QSet.refuseWord = user.getString("refuseWord", QSet.refuseWord);
		edtrefuseWord.setText(QSet.refuseWord);

		QSet.sendWarnWord = user.getBoolean("sendWarnWord", QSet.sendWarnWord);
		cbSendWarnWord.setChecked(QSet.sendWarnWord);

		QSet.warnTimesWord = Integer.parseInt(user.getString("warnTimesWord",
				String.valueOf(QSet.warnTimesWord)));
		editWarnTimesWord.setText(String.valueOf(QSet.warnTimesWord));

		QSet.autoCardRename = user.getBoolean("autoCardRename",
				QSet.autoCardRename);
		cbAutoCardRename.setChecked(QSet.autoCardRename);

		QSet.cardFemale = user.getString("cardFemale", QSet.cardFemale);
		edtCardFemale.setText(QSet.cardFemale);

		QSet.cardMale = user.getString("cardMale", QSet.cardMale);
		edtCardMale.setText(QSet.cardMale);
	}

	/**
	 * 从assets中复制文件到指定目录，目标文件已存在时不复制
	 * 
	 * @param context
	 *            Context
	 * @param filePath
	 *            String assets中的文件名
	 * @param newPath
	 *            String 目标目录
	 * @param filename
	 *            String 目标文件名
	 */
	public void copy(Context context, String filePath, String newPath,
			String filename) {
		InputStream is;
		// An existing target file is left untouched, so only the first call copies. mkdir creates
		// only the last folder level. Data is copied in 7 KB blocks, and errors are only logged.
		String MYPATH = newPath + "/" + filename;
		File fMYPATH = new File(newPath);
		if (!fMYPATH.exists()) {
			fMYPATH.mkdir();
		}
		try {
			File f = new File(MYPATH);
			if (f.exists()) {
				return;
			} else {
				is = context.getResources().getAssets().open(filePath);

				FileOutputStream fos = new FileOutputStream(MYPATH);
				byte[] buffer = new byte[7168];
				int count = 0;

				while ((count = is.read(buffer)) > 0) {

					fos.write(buffer, 0, count);

				}

				fos.close();

				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private EditText edtFanAllowVerify = null;

	private EditText edtDenyFansRaeson = null;

	private EditText edtDenyGroupRaeson = null;

	private EditText edtGroupAllowVerify = null;

	private RadioGroup radioFanVerify = null;

	private RadioButton radioFansAllow = null;

	private RadioButton radioFansDeny = null;

	private RadioButton radioFansNone = null;

	private RadioGroup radioGroupVerify = null;

	private RadioButton radioGroupAllow = null;

	private RadioButton radioGroupDeny = null;

	private RadioButton radioGroupNone = null;

	/**
	 * Parsed friend data from case 8: categories, friends, remark names by uin, and info entries
	 * in response order.
	 */
	private List<Map<String, Object>> categorysItems = new ArrayList<Map<String, Object>>();

	private List<Map<String, Object>> friendItems = new ArrayList<Map<String, Object>>();

	private HashMap<Long, String> fmarksname = new HashMap<Long, String>();

	private List<Map<String, Object>> infoItems = new ArrayList<Map<String, Object>>();

	private MyExpandableListView expandableListView = null;

	private FriendAdapter friendadapter = null;

	private TabHost tabHost = null;

	/**
	 * Session values taken from the launching Intent in onCreate.
	 */
	private String clientid = "";

	private String hash = "";

	private String skey = "";

	private String myuin = "";

	private String psessionid = "";

	private int msgType = -1;

	/**
	 * 读取assets中txt文件
	 */
	private String readAssetsTxt(String filename) {
		String word = "";
		AssetManager assetManager = getAssets();
		InputStream inputStream;
		try {
			// The asset named "ciku" is read as a zip archive, and filename selects the entry,
			// which is decoded as UTF-8. Returns "" when no entry matches or anything fails.
			inputStream = assetManager.open("ciku");
			ZipInputStream zipstream = new ZipInputStream(inputStream);
			ZipEntry zipentry = null;

			// 读出所有的压缩文件的信息
			while ((zipentry = zipstream.getNextEntry()) != null) {
				if (zipentry.getName().equals(filename)) {
					word = new String(ImportDialog.readStream(zipstream), "utf-8");
					return word;
				}
			}
			inputStream.close();

		} catch (Exception e1) {
		}

		return "";
	}

	/**
	 * 读取sd卡txt文件
	 * 
	 * @param filename
	 */
	private String readSdTxt(String filename) {
		String word = "";// 字符串缓存内容
		try {
			// filename is a full path; any error yields "".
			word = new String(ImportDialog.readStream(new FileInputStream(filename)), "utf-8");
			return word;
		} catch (Exception e) {
		}
		return "";
	}

	/*
	 * 重设序列，以此重设词库id
	 */
	private void revertSeq(String TABLE) {
		// AUTOINCREMENT keeps the last used id in sqlite_sequence; setting it to 0 makes the next
		// inserted row get _id 1.
		String sql = "update sqlite_sequence set seq=0 where name=?";
		QSet.db.execSQL(sql, new Object[] { TABLE });
	}

	/**
	 * 清空表
	 * 
	 * @param TABLE
	 *            表名
	 */
	public void clearTable(String TABLE) {
		// The table name is concatenated into the SQL; callers pass fixed names such as "ciku".
		String sql = "DELETE FROM " + TABLE + ";";
		QSet.db.execSQL(sql);
		revertSeq(TABLE);
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param tabName
	 *            表名
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		// A null name yields false. The name is trimmed before the lookup, and a query error also
		// yields false.
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
			cursor = QSet.db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/*
	 * 导入词库到数据库
	 */
	public void onImportCiku(final String path, final int pathType,
			final int importtype) {
		// Runs on its own thread. The text is split into entries at blank lines and each entry
		// into lines, and only two-line entries are inserted. "hi\r\nhello\r\n\r\nbye\r\nsee you"
		// adds 2 rows, while a three-line entry adds none.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Bundle data2 = new Bundle();
				Message msg2 = new Message();
				data2.putString("message", "正在导入词库...");
				msg2.setData(data2);
				msg2.what = 6;
				myHandler.sendMessage(msg2);
				String word = "";
				if (pathType == PATHASSETS) {
					word = readAssetsTxt(path);
				} else {
					word = readSdTxt(path);
				}
				String[] chats = word.split("\r\n\r\n");
				int count = 0;
				// 文件读不出时（空文本）保留原词库
				if (importtype == IMPORTUPDATE && !word.equals("")) {
					// In update mode the old table is dropped only when text was read; it is
					// recreated just below.
					QSet.db.execSQL("DROP TABLE IF EXISTS ciku");
				}

				// 判断是否有ciku表
				if (!tabIsExist("ciku")) {
					QSet.db.execSQL("CREATE TABLE ciku (" + "_id INTEGER"
							+ " PRIMARY KEY AUTOINCREMENT, " + "chat1"
							+ " VARCHAR, " + "chat2" + " VARCHAR)");
				}
				// One transaction for all inserts; setTransactionSuccessful before endTransaction
				// commits them together.
				QSet.db.beginTransaction();
				for (int i = 0; i < chats.length; i++) {
					String[] chat = chats[i].split("\r\n");
					if (chat.length == 2) {
						count++;
						QSet.db.execSQL(
								"INSERT INTO ciku VALUES (NULL, ?, ?)", new String[] {
										chat[0], chat[1] });

					}
				}
				QSet.db.setTransactionSuccessful();
				QSet.db.endTransaction();
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("message", "成功导入　" + String.valueOf(count) + "条数据");
				// The total is recounted instead of added to cikucount, because update mode starts
				// from an empty table.
				Cursor c = QSet.db.rawQuery("SELECT * FROM ciku", null);
				totalImport = c.getCount();
				cikucount = totalImport;
				c.close();
				msg.what = MainActivity.SystemMsg;

				msg.setData(data);
				myHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 删除某个群的记录
	 * 
	 * @param qid
	 */
	public void Delete(String qid) {
		// Removes every row of table qq whose qid matches.
		String whereClause = "qid=?";
		String[] whereArgs = { qid };
		QSet.db.delete("qq", whereClause, whereArgs);
	}

	private Button btnFansRobotSwitch,btnGroupRobotSwitch;
	public void callBackStatus(String info) {
		int retCode;
		// 匹配响应代码
		Matcher mc = Pattern.compile("\"retcode\":(\\d+),").matcher(info);
		retCode = mc.find() ? Integer.parseInt(mc.group(1)) : 0;

		switch (retCode) {

		}

	}

	public int getCode(String info) {
		int retCode;
		// 匹配响应代码
		Matcher mc = Pattern.compile("\"retcode\":(\\d+),").matcher(info);
		// Same pattern as callBackStatus; {"retcode":103,"result":1} returns 103, and no match
		// returns 0.
		retCode = mc.find() ? Integer.parseInt(mc.group(1)) : 0;
		return retCode;
	}

	// 保存字符串到SD卡文件
	private void savePrivateFile(String fileName, String string) {
		// Writes the string's default-charset bytes to fileName under the external storage root,
		// replacing any existing content.
		File file = new File(Environment.getExternalStorageDirectory(),
				fileName);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			outStream.write(string.getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void updateFriendList() {
		// A new adapter is built over the current lists each time.
		if (friendGrouplistItems != null && friendChildlistItems != null) {
			friendadapter = new FriendAdapter(this, friendGrouplistItems,
					expandableListView, friendChildlistItems);
			expandableListView.setAdapter(friendadapter);
			friendadapter.notifyDataSetChanged();
		}
	}

	private void updateGroupsList() {
		if (grouplistItems != null) {
			groupadapter = new GroupsAdapter(this, grouplistItems);
			grouplistview.setAdapter(groupadapter);
			groupadapter.notifyDataSetChanged();
		}
	}

	private void updatePlugList() {
		if (pluglistItems != null) {
			plugadapter = new PlugsAdapter(this, pluglistItems);
			pluglistview.setAdapter(plugadapter);
			plugadapter.notifyDataSetChanged();
		}
	}

	public boolean isNetworkConnected(Context context) {
		// Returns false for a null context, no active network, or a network that is not available.
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		// 更新积分，有网络时尝试激活群功能
		QSet.point = 0;
		if (isNetworkConnected(this)) {
			QSet.point = pointTotal;
			myHandler.sendEmptyMessage(16);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views and list fields must exist before loadSetting and loadList, because
		// handler cases 8 and 9 write into them.
		super.onCreate(savedInstanceState);
		user = getSharedPreferences("qqrobot", MODE_PRIVATE);
		setContentView(R.layout.activity_main);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		// Tab tags are the Chinese names, which onTabChanged compares against.
		View[] tabViews = new View[5];
		int[] tabIds = { R.id.tab_friend, R.id.tab_group, R.id.tab_plug,
				R.id.tab_ciku, R.id.tab_setting };
		String[] tabNames = { "好友", "群组", "插件", "词库", "设置" };
		for (int i = 0; i < tabIds.length; i++) {
			tabViews[i] = LayoutInflater.from(this).inflate(
					R.layout.tabindicator, null);
			TextView title = (TextView) tabViews[i].findViewById(R.id.title);
			title.setTextSize(18);
			title.setText(tabNames[i]);
			tabHost.addTab(tabHost.newTabSpec(tabNames[i])
					.setIndicator(tabViews[i]).setContent(tabIds[i]));
		}
		// 保存设置后切换标签时刷新列表
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("好友")) {
					if (!hasSwitchFlist) {
						hasSwitchFlist = true;
						updateFriendList();
					}
				} else if (tabId.equals("群组") && !hasSwitchGlist) {
					hasSwitchGlist = true;
					updateGroupsList();
				}
			}
		});
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdLinearLayout);
		AppConnect.getInstance(this).showBannerAd(this, adLayout);
		System.out.println(getTotalMemory());
		// The Intent must carry the session values; getG_TK hashes skey straight away and needs a
		// non-null value.
		hash = getIntent().getStringExtra("hash");
		clientid = getIntent().getStringExtra("clientid");
		skey = getIntent().getStringExtra("skey");
		QSet.robotQQ = getIntent().getStringExtra("qq");
		QSet.G_TK = getG_TK(skey);
		myuin = getIntent().getStringExtra("uin");
		psessionid = getIntent().getStringExtra("psessionid");
		vfwebqq = getIntent().getStringExtra("vfwebqq");
		cbEnableFengCi = (CheckBox) findViewById(R.id.cbEnableFengCi);
		chbUsePound = (CheckBox) findViewById(R.id.cbUsepound);
		chbUseNetWord = (CheckBox) findViewById(R.id.cbUseNetWord);
		edtUnknowCh = (EditText) findViewById(R.id.edtUnkonwCh);
		edtRobotname = (EditText) findViewById(R.id.edtRobotName);
		// One progress dialog is shared by every operation: case 6 shows it and a later case
		// dismisses it.
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		btnFansRobotSwitch = (Button) findViewById(R.id.btn_FriendRobotSwitch);
		btnFansRobotSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QSet.StartFansRobot) {
					QSet.StartFansRobot = false;
					btnFansRobotSwitch.setText("开启好友机器人功能");
					btnFansRobotSwitch
							.setBackgroundResource(R.drawable.selector_login_btn);
				} else {
					QSet.StartFansRobot = true;
					btnFansRobotSwitch.setText("关闭好友机器人功能");
					btnFansRobotSwitch
							.setBackgroundResource(R.drawable.selector_login_btn2);
				}
			}
		});
		btnGroupRobotSwitch = (Button) findViewById(R.id.btn_GroupRobotSwitch);
		if (!QSet.jihuo) {
			btnGroupRobotSwitch.setText("激活群机器人功能");
		}
		// Three states: a running group robot is stopped; otherwise an unactivated user is sent to
		// GoToEarn; otherwise the robot starts.
		btnGroupRobotSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (QSet.StartGroupRobot) {
					QSet.StartGroupRobot = false;
					btnGroupRobotSwitch.setText("开启群机器人功能");
					btnGroupRobotSwitch
							.setBackgroundResource(R.drawable.selector_login_btn);
				} else if (!QSet.jihuo) {
					GoToEarn(QSet.need);
				} else {
					QSet.StartGroupRobot = true;
					btnGroupRobotSwitch.setText("关闭群机器人功能");
					btnGroupRobotSwitch
							.setBackgroundResource(R.drawable.selector_login_btn2);
				}
			}
		});
		importdialog = new ImportDialog(this, R.style.dialog);
		importdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cbLoadFriendIcon = (CheckBox) findViewById(R.id.cbLoadFriendIcon);
		cbLoadGroupIcon = (CheckBox) findViewById(R.id.cbLoadGroupIcon);
		cbNotMatchReply = (CheckBox) findViewById(R.id.cbNotMatchReply);
		cbControlRobot = (CheckBox) findViewById(R.id.cbControlRobot);
		cbSendSingle = (CheckBox) findViewById(R.id.cbSendSingle);
		radioFanVerify = (RadioGroup) findViewById(R.id.radiogroupFVerify);
		edtFanAllowVerify = (EditText) findViewById(R.id.edtAllowFansVerivy);
		radioFansNone = (RadioButton) findViewById(R.id.radioFansNone);
		radioFansDeny = (RadioButton) findViewById(R.id.radioFansDeny);
		radioFansAllow = (RadioButton) findViewById(R.id.radioFansAllow);
		edtDenyFansRaeson = (EditText) findViewById(R.id.edtDenyFansRaeson);
		radioGroupVerify = (RadioGroup) findViewById(R.id.radiogroupGVerify);
		radioGroupNone = (RadioButton) findViewById(R.id.radioGroupNone);
		radioGroupDeny = (RadioButton) findViewById(R.id.radioGroupDeny);
		radioGroupAllow = (RadioButton) findViewById(R.id.radioGroupAllow);
		edtDenyGroupRaeson = (EditText) findViewById(R.id.edtDenyGroupRaeson);
		edtGroupAllowVerify = (EditText) findViewById(R.id.edtAllowGroupVerivy);
		edtWelcome = (EditText) findViewById(R.id.edtWelcome);
		edtCoinName = (EditText) findViewById(R.id.edtCoinName);
		edtDefaultMoney = (EditText) findViewById(R.id.edtDefaultMoney);
		edtRank = (EditText) findViewById(R.id.edtRank);
		edtrefuseWord = (EditText) findViewById(R.id.edtrefuseWord);
		edtpenaltyWord = (EditText) findViewById(R.id.edtpenaltyWord);
		cbSendWarnWord = (CheckBox) findViewById(R.id.cbSendWarnWord);
		editWarnTimesWord = (EditText) findViewById(R.id.editWarnTimesWord);
		cbAutoCardRename = (CheckBox) findViewById(R.id.cbAutoCardRename);
		edtCardFemale = (EditText) findViewById(R.id.edtCardFemale);
		edtCardMale = (EditText) findViewById(R.id.edtCardMale);
		tvCiku2 = (TextView) findViewById(R.id.textView_ciku2);
		grouplistItems = new ArrayList<Map<String, Object>>();
		friendGrouplistItems = new ArrayList<Map<String, String>>();
		friendChildlistItems = new ArrayList<List<Map<String, Object>>>();
		expandableListView = (MyExpandableListView) findViewById(R.id.list);
		expandableListView
				.setonRefreshListener(new MyExpandableListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Waits 500 ms, then fetches friends off the main thread; the list itself
						// is updated by case 8.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(500);
								} catch (Exception e) {
									e.printStackTrace();
								}
								loadFriends();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								expandableListView.onRefreshComplete();
							}
						}.execute(null, null, null);
					}
				});
		pluglistItems = new ArrayList<Map<String, Object>>();
		pluglistview = (MyListView) findViewById(R.id.list_plug);
		pluglistview.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs initPlug on the task thread; synchronization orders it against the
						// startup call.
						initPlug();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						pluglistview.onRefreshComplete();
					}
				}.execute(null, null, null);
			}
		});
		grouplistview = (MyListView) findViewById(R.id.list_group);
		grouplistview.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						loadGroups();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						grouplistview.onRefreshComplete();
					}
				}.execute(null, null, null);
			}
		});
		// loadSetting runs before loadList so cikucount is set before case 9 reads it; plugins
		// load on their own thread.
		loadSetting();
		loadList(hash);
		new Thread(new Runnable() {
			@Override
			public void run() {
				initPlug();
			}
		}).start();
	}

	/*
	 * 检查激活状态
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Activation is recomputed on every resume from the stored keys, because QSet.jihuo is
		// reset first. Either key activates group features. If neither does, a point balance is
		// requested and arrives at getUpdatePoints.
		QSet.jihuo = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The IMEI ties every key and signature to this device, and userId reuses it.
		QSet.imei = tm.getDeviceId();
		userId = QSet.imei;
		if (check() || PayCheck()) {
			QSet.jihuo = true;
			if(!QSet.StartGroupRobot)
				btnGroupRobotSwitch.setText("开启群机器人功能");
		} else {
			QSet.jihuo = false;
			btnGroupRobotSwitch.setText("激活群机器人功能");
			AppConnect.getInstance(this).getPoints(MainActivity.this);
		}
		// Paid devices lose the ad banner. Others query verify.php, and only a reply of exactly
		// "ok" triggers case 18, which stores the paid keys.
		if (PayCheck()) {
			QSet.jihuo = true;
			findViewById(R.id.AdLinearLayout).setVisibility(View.GONE);
		}else{
			new Thread(new Runnable(){

				@Override
				public void run(){
					String para = "user_id="+userId+"&sign="+MD5Util.MD5(userId+"YOUR_SIGN_SALT");
					String rs = QSet.webqq.postUrl("http://qqrobot.example/robot/verify.php", para);
					if(rs.equals("ok")){
						myHandler.sendEmptyMessage(18);
					}
				}
				
			}).start();
		}
		// Registered again on every resume, replacing the previous listener. Ticking the box
		// without paid status unticks it and offers payment.
		chbUseNetWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(!PayCheck()){
						QSet.usenetword = false;
						chbUseNetWord.setChecked(false);
						new AlertDialog.Builder(MainActivity.this)
						.setMessage("网络词库为付费用户功能，是否需要购买").setIcon(R.drawable.ic_launcher)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								PayView();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).show();
					}
				}
			}
			
		});
	}

	/**
	 * 保存设置
	 */
	public void onSaveSetting(View v) {
		// All three numeric fields are checked first, so the parseInt calls further down cannot
		// throw and nothing is half-saved.
		try {
			Integer.parseInt(edtDefaultMoney.getText().toString());
			Integer.parseInt(editWarnTimesWord.getText().toString());
			Integer.parseInt(edtpenaltyWord.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入数字", Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor userWrite = user.edit();

		hasSwitchFlist = false;// 切换到好友标签时刷新列表
		hasSwitchGlist = false;// 切换到群组标签时刷新列表
		userWrite.putString("unknowch", edtUnknowCh.getText()
				.toString());
		QSet.unknowch = edtUnknowCh.getText()
				.toString();
		userWrite.putString("robotname", edtRobotname.getText()
				.toString());
		QSet.robotname = edtRobotname
				.getText().toString();

		userWrite.putBoolean("EnableFengCi", cbEnableFengCi.isChecked());
		QSet.UseFenCi = cbEnableFengCi.isChecked();

		userWrite.putBoolean("UsePound", chbUsePound.isChecked());
		QSet.Usepound = chbUsePound.isChecked();

		userWrite.putBoolean("usenetword", chbUseNetWord.isChecked());
		QSet.usenetword = chbUseNetWord.isChecked();
		// When not activated, network replies are forced off in the preference, the widget and
		// QSet, whatever the tick said.
		if(!QSet.jihuo){
			userWrite.putBoolean("usenetword", false);
			chbUseNetWord.setChecked(false);
			QSet.usenetword =false;
		}
		userWrite.putBoolean("notmatchreply", cbNotMatchReply.isChecked());
		QSet.notmatchreply = cbNotMatchReply.isChecked();
		
		userWrite.putBoolean("allctrlrobot", cbControlRobot.isChecked());
		QSet.allctrlrobot = cbControlRobot.isChecked();
		
		userWrite.putBoolean("sendsess", cbSendSingle.isChecked());
		QSet.sendsess = cbSendSingle.isChecked();

		userWrite.putBoolean("loadfriendicon",
				cbLoadFriendIcon.isChecked());
		QSet.loadFriendImg = cbLoadFriendIcon.isChecked();

		userWrite.putBoolean("loadgroupicon", cbLoadGroupIcon.isChecked());
		QSet.loadGroupImg = cbLoadGroupIcon.isChecked();

		// Stores the id of the checked button, which loadSetting compares with the three buttons;
		// -1 is stored when none is checked.
		userWrite.putLong("radiofchecked",
				radioFanVerify.getCheckedRadioButtonId());
		if (radioFanVerify.getCheckedRadioButtonId() == radioFansAllow.getId()) {
			QSet.AutoAllowFriend = true;
			QSet.AutoDeny = false;
			QSet.AddFriendNone = false;
		} else if (radioFanVerify.getCheckedRadioButtonId() == radioFansDeny
				.getId()) {
			QSet.AutoAllowFriend = false;
			QSet.AutoDeny = true;
			QSet.AddFriendNone = false;
		} else if (radioFanVerify.getCheckedRadioButtonId() == radioFansNone
				.getId()) {
			QSet.AutoAllowFriend = false;
			QSet.AutoDeny = false;
			QSet.AddFriendNone = true;
		}

		userWrite.putString("fanAllowWord", edtFanAllowVerify.getText()
				.toString());
		QSet.fanAllowWord = edtFanAllowVerify.getText()
				.toString();
		userWrite.putString("DenyFansRaeson", edtDenyFansRaeson.getText()
				.toString());
		QSet.DenyFansMsg = edtDenyFansRaeson.getText()
				.toString();
		userWrite.putLong("radiogchecked",
				radioGroupVerify.getCheckedRadioButtonId());
		if (radioGroupVerify.getCheckedRadioButtonId() == radioGroupAllow
				.getId()) {
			QSet.AutoGroupAllow = true;
			QSet.AutoGroupNone = false;
			QSet.AutoGroupDeny = false;
		} else if (radioGroupVerify.getCheckedRadioButtonId() == radioGroupDeny
				.getId()) {
			QSet.AutoGroupAllow = false;
			QSet.AutoGroupNone = false;
			QSet.AutoGroupDeny = true;
		} else if (radioGroupVerify.getCheckedRadioButtonId() == radioGroupNone
				.getId()) {
			QSet.AutoGroupAllow = false;
			QSet.AutoGroupNone = true;
			QSet.AutoGroupDeny = false;
		}

		userWrite.putString("groupAllowWord", edtGroupAllowVerify.getText()
				.toString());
		QSet.groupAllowWord = edtGroupAllowVerify.getText()
				.toString();
		userWrite.putString("welcome", edtWelcome.getText()
				.toString());
		QSet.welcome = edtWelcome.getText()
				.toString();

		userWrite.putString("CoinName", edtCoinName.getText()
				.toString());
		QSet.CoinName = edtCoinName.getText()
				.toString();

		userWrite.putInt("DefaultMoney",
				Integer.parseInt(edtDefaultMoney.getText()
						.toString()));
		QSet.DefaultMoney = Integer
				.parseInt(edtDefaultMoney.getText().toString());

		userWrite.putString("GroupRaeson", edtDenyGroupRaeson.getText()
				.toString());
		QSet.DenyGroupMsg = edtDenyGroupRaeson.getText()
				.toString();

		userWrite.putString("Rank",
				edtRank.getText().toString());
		QSet.Rank = edtRank
				.getText().toString();

		userWrite.putString("refuseWord", edtrefuseWord.getText()
				.toString());
		QSet.refuseWord = edtrefuseWord
				.getText().toString();

		userWrite.putBoolean("sendWarnWord",
				cbSendWarnWord.isChecked());
		QSet.sendWarnWord = cbSendWarnWord.isChecked();

		// warnTimesWord and penaltyWord are saved as strings, and DefaultMoney as an int;
		// loadSetting reads them with the same types.
		userWrite.putString("warnTimesWord", editWarnTimesWord
				.getText().toString());
		QSet.warnTimesWord = Integer.parseInt(editWarnTimesWord
				.getText().toString());

		userWrite.putString("penaltyWord", edtpenaltyWord.getText()
				.toString());
		QSet.penaltyWord = Integer.parseInt(edtpenaltyWord
				.getText().toString());

		userWrite.putBoolean("autoCardRename",
				cbAutoCardRename.isChecked());
		QSet.autoCardRename = cbAutoCardRename.isChecked();

		userWrite.putString("cardFemale", edtCardFemale.getText()
				.toString());
		QSet.cardFemale = edtCardFemale
				.getText().toString();

		userWrite.putString("cardMale", edtCardMale.getText()
				.toString());
		QSet.cardMale = edtCardMale
				.getText().toString();

		// A single commit writes every key at once.
		userWrite.commit();
		Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();

	}

	public void onRestore(View v) {
		// Restore and backup run only with paid status; otherwise a dialog offers payment.
		if (PayCheck())
			new Backup(MainActivity.this).doRestore();
		else
			new AlertDialog.Builder(MainActivity.this)
					.setMessage("备份恢复功能需要付费用户，是否需要购买")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							PayView();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					}).show();
	}

	public void onBackup(View v) {
		if (PayCheck())
			new Backup(MainActivity.this).doBackup();
		else
			new AlertDialog.Builder(MainActivity.this)
					.setMessage("备份恢复功能需要付费用户，是否需要购买")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							PayView();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					}).show();
	}


	public void onAddLogin(View v) {
	}

	public void onAddCiku(View v) {
		EditText edtReplyKeyword = (EditText) findViewById(R.id.edtReplyKeyword);
		EditText edtReplyContent = (EditText) findViewById(R.id.edtReplyContent);
		String replyKeyword = edtReplyKeyword.getText().toString();
		String replyContent = edtReplyContent.getText().toString();

		// Both fields must be non-empty. The row goes straight into ciku and cikucount rises by
		// one without a recount. An insert failure, such as a missing table, shows the failure
		// toast.
		if (replyKeyword.equals(""))
			Toast.makeText(MainActivity.this, "请输入应答关键词", Toast.LENGTH_SHORT)
					.show();
		else if (replyContent.equals(""))
			Toast.makeText(MainActivity.this, "请输入应答内容", Toast.LENGTH_SHORT)
					.show();
		else {
			try {
				QSet.db.execSQL("INSERT INTO ciku VALUES (NULL, ?, ?)",
						new String[] { replyKeyword, replyContent });
				cikucount++;
				tvCiku2.setText("本地词库量：" + String.valueOf(cikucount));
				edtReplyKeyword.setText("");
				edtReplyContent.setText("");
				Toast.makeText(MainActivity.this, "添加成功", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MainActivity.this, "添加失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键时转入后台而不退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Moves the task to the background instead of finishing, so the activity and its bound
			// ChatService stay alive.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_exit2:
			// Exit stops ChatService through its running flag, unbinds, closes the shared database
			// and finishes.
			ChatService.running = false;
			if (mIsBound) {
				unbindService(mConnection);
				mIsBound = false;
			}
			QSet.db.close();
			MainActivity.this.finish();
			break;
		case R.id.action_importDB:
			importdialog.show();
			importdialog.setMain();
			break;
		case R.id.action_logout:
			// Logout: the progress dialog is shown first. A thread then clears cookies, returns to
			// RobotMainActivity and sends the logout request for this clientid and psessionid.
			if (mIsBound) {
				unbindService(mConnection);
				mIsBound = false;
			}
			String url = "http://d.web2.qq.com/channel/logout2?ids=&clientid="
					+ clientid + "&psessionid=" + psessionid + "&t="
					+ System.currentTimeMillis();

			Bundle data2 = new Bundle();
			Message msg2 = new Message();
			data2.putString("message", "正在注销");
			msg2.setData(data2);
			msg2.what = 6;
			myHandler.sendMessage(msg2);
			new Thread(new Runnable() {
				@Override
				public void run() {
					WebActivity.removeAllCookie();
					Intent intent = new Intent(MainActivity.this,
							RobotMainActivity.class);
					startActivity(intent);
					MainActivity.this.finish();
					QSet.webqq
							.updateRefer("http://d.web2.qq.com/proxy.html?v=20110331002&callback=1&id=2");
					QSet.webqq.HttpGet(url);
				}
			}).start();

			break;
		case R.id.action_update:
			new UpdateManager(MainActivity.this, true).checkUpdateInfo();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// Same teardown as exit: clear the running flag, unbind once, close the database.
		ChatService.running = false;
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
		QSet.db.close();
		super.onDestroy();
	}

	public void onHelp2(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WebActivity.class);
		intent.putExtra("url", "http://qqrobot.example/index.php?tpl=content_info&id=1");
		intent.putExtra("type", "web");
		startActivity(intent);
	}

	public void onDownloadPlug(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PlugDownloadActivity.class);
		startActivityForResult(intent, IMPORTADD);
	}

	public void onImportPlug(View v) {
	}

	/**
	 * 从文件导入词库
	 */
	public void onImportDb(View v) {
		importdialog.show();
		importdialog.setMain();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 根据请求码来区别
		switch (requestCode) {
		// Result from PlugDownloadActivity. OK passes the chosen file path to the import dialog,
		// CANCELED recounts ciku, and 15 reloads plugins on the main thread.
		case IMPORTADD:
			if (resultCode == Activity.RESULT_OK)
			{
				String fileSelected = data.getStringExtra("fileSelected");
				importdialog.setEditText(fileSelected);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Cursor c = QSet.db.rawQuery("SELECT * FROM ciku", null);
				totalImport = c.getCount();
				tvCiku2.setText("本地词库量:" + String.valueOf(totalImport));
				c.close();
			} else if (resultCode == 15) {
				initPlug();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBtnClearDb(View v) {
		new AlertDialog.Builder(this)
				.setMessage("是否清除所有词库")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empties ciku and resets its id sequence, then zeroes the counter.
						clearTable("ciku");
						cikucount = 0;
						tvCiku2.setText("本地词库量:0");
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	public void onExportDb(View v) {
		// Above 5000 rows the export asks for confirmation first; otherwise it starts at once.
		if (cikucount > 5000) {

			new AlertDialog.Builder(this)
					.setMessage("导出" + cikucount + "条词库可能需要较长的时间，是否继续？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ExportTotxt();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		} else {
			ExportTotxt();
		}
	}



	@Override
	public void getUpdatePointsFailed(String error) {
		Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
	}

	public void removePlug(int index) {
        // index is a position in pluglistItems. Removing one of the four bundled plugins does not
        // last, because initPlug copies the jar from assets again when it is missing.
        String filepath =(String)pluglistItems.get(index).get("filename");
        String cl =(String)pluglistItems.get(index).get("class");
		File file = new File(filepath);
		if(file.exists()){
			file.delete();
		}
		// Deletes the .dex that sits beside the jar, when one exists.
		File dex = new File(filepath.replace(".jar",".dex"));
		if(dex.exists()){
			dex.delete();
		}
		// The class name equals the jar name without .jar, because initPlug loads the class by
		// that name. Deleting the prefs file and then clearing through the API leaves no stored
		// verify key.
		File shared_prefs = new File("/data/data/"+getPackageName().toString()+"/shared_prefs", cl+".xml");
		if(shared_prefs.exists()){
			shared_prefs.delete();
		}
		getSharedPreferences(cl, MODE_PRIVATE).edit().clear().commit();
		initPlug();
	}

}
