/*
 * Lists plugins fetched from a server and gates each download behind a paid-user check or a point
 * balance. It streams the chosen jar into the app's private plug directory on a worker thread,
 * then loads it with DexClassLoader and stamps a verify value into its settings. Background
 * threads never touch views directly: the list thread and the download thread post messages to
 * mHandler, which runs on the main thread and swaps the list, moves the progress bar or finishes
 * the install. Paid status comes from comparing a stored preference value with an MD5 of a fixed
 * prefix plus QSet.imei, and the pay callback writes that same value.
 */
package com.fenvovan.robots;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.fenvovan.listview.MyListView;
import com.fenvovan.others.MD5;
import com.fenvovan.others.MD5Util;
import com.fenvovan.others.QSet;
import com.fenvovan.robots.plug.Plug;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlugDownloadActivity extends Activity implements UpdatePointsNotifier {
	/**
	 * Backing list for the adapter; its contents are replaced only on the main thread in handler
	 * case 8, and it is set to null in onDestroy.
	 */
	private List<Map<String, Object>> pluglistItems = null;
	private MyListView pluglistview = null;
	private PlugdownloadAdapter plugadapter = null;

	/**
	 * Set by Download(String, int) before the worker starts; the worker reads it and takes the jar
	 * name from its "&file=" part.
	 */
	private String plugurl = null;// 文件地址

	private SharedPreferences user;
	private Dialog downloadDialog;

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	/**
	 * Written by the download thread and read by mHandler on DOWN_UPDATE; a percentage of the
	 * Content-Length.
	 */
	private int progress;// 记录进度条数量
	private Thread downLoadThread; // 下载线程
	/**
	 * Checked after each chunk is written; the cancel button sets it, and Download() resets it to
	 * false before starting a new thread.
	 */
	private boolean interceptFlag = false;// 是否取消下载
	private ProgressBar mProgress;
	private String plugpath = null;// 插件存放路径
	private String plugname = null;// 文件名

	String userId = "";
	final String goodsDesc = "购买付费用户可激活所有功能，去广告免积分下载所有插件";

	/**
	 * Shows a progress dialog with a cancel button and starts mdownPlugRunnable on a new thread;
	 * plugurl must already be set, which Download(String, int) does.
	 */
	private void Download() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("插件下载中");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载文件
		interceptFlag = false;
		downLoadThread = new Thread(mdownPlugRunnable);
		downLoadThread.start();
	}

	/**
	 * Used when the point balance is short: item 0 opens the AppConnect offers screen to earn
	 * points, item 1 starts the paid-user purchase through Paypage.
	 */
	private void GoToEarn(int price) {
		String[] items = { "获取" + price + "积分购买本插件", "购买付费用户免积分" };
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setIcon(R.drawable.icon2);
		alertBuilder.setTitle("购买插件");
		alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					AppConnect.getInstance(PlugDownloadActivity.this).showAppOffers(PlugDownloadActivity.this);
				} else if (which == 1) {
					Paypage();
				}
			}

		});
		alertBuilder.create().show();
	}

	/**
	 * Returns true when the stored "agrj.cn" value equals the MD5 of the fixed URL prefix plus
	 * QSet.imei, the same value MyPayResultListener stores after a successful payment. A missing
	 * key falls back to the default string shown, and an MD5 failure yields false.
	 */
	private boolean PayCheck() {

		try {
			String sign = user.getString("agrj.cn", "http://qqrobot.example");
			String mysign = MD5.getMD5("http://qqrobot.example/robot/" + QSet.imei);
			if (sign.equals(mysign))
				return true;

		} catch (NoSuchAlgorithmException e) {
		}

		return false;
	}

	private void Paypage() {
		// The order id is the current time in milliseconds as a decimal string.
		String orderId = System.currentTimeMillis() + "";
		String goodsName = "QQ群机器人v4免积分去广告"; // 商品名称

		// QSet.registMoney 为商品价格
		PayConnect.getInstance(this).pay(this, orderId, userId, QSet.registMoney, goodsName, goodsDesc, "", new MyPayResultListener());
	}

	/**
	 * Purchase callback: on resultCode 0 it hides the pay panel, closes the pay view, reports the
	 * order to the server, stores the paid-user markers that PayCheck reads, then confirms the
	 * order; any other code only shows errorMsg.
	 */
	private class MyPayResultListener implements PayResultListener {

		@Override
		public void onPayFinish(Context context, String orderId, int resultCode, String errorMsg, int payType, float amount, String goodsName) {
			// 交易成功
			if (resultCode == 0) {
				// amount变量就是交易的商品价格
				findViewById(R.id.layout_plugdl_pay).setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), errorMsg + "：" + amount + "元", Toast.LENGTH_LONG).show();
				// 关闭页面
				PayConnect.getInstance(PlugDownloadActivity.this).closePayView(context);
				// Signs orderId, userId and amount, concatenated in that order.
				String sign = MD5Util.MD5(orderId + userId + amount + "YOUR_SIGN_SALT");
				final String datas = "order_id=" + orderId + "&app_id=" + "YOUR_APP_ID" + "&user_id=" + userId + "&pay_type=" + payType + "&result_code=" + resultCode + "&result_string=" + errorMsg + "&amount=" + amount + "&goodsname=" + goodsName + "&sign=" + sign;
				// postUrl makes a network request, which Android does not allow on the main
				// thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String url = "http://qqrobot.example/robot/payreceve.php";
						QSet.webqq.postUrl(url, datas);
					}
				}).start();
				try {
					user.edit().putString("sn", MD5.getMD5("YOUR_SIGN_SALT" + QSet.imei)).commit();
					// Writing this value is what makes later PayCheck calls return true.
					user.edit().putString("agrj.cn", MD5.getMD5("http://qqrobot.example/robot/" + QSet.imei)).commit();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				PayConnect.getInstance(PlugDownloadActivity.this).confirm(orderId, payType);
			} else {
				// 交易失败时errorMsg返回错误信息
				Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	// 文件下载的线程
	Runnable mdownPlugRunnable = new Runnable() {
		URL url;
		HttpURLConnection http;

		@Override
		public void run() {

			// DOWN_OVER is sent only when read reports end of stream, so a cancelled download or
			// one that throws IOException never reaches the install step.
			try {
				url = new URL(plugurl);
				http = (HttpURLConnection) url.openConnection();
				String cookie = QSet.webqq.getCookie();
				// 会话cookie只发给插件列表所在的主机，不发给列表里其他主机的地址
				if ("qqrobot.example".equals(url.getHost()))
					http.addRequestProperty("Cookie", cookie);
				http.connect();
				int fileSize = http.getContentLength();
				InputStream in = http.getInputStream();
				File file = new File(plugpath);
				if (!file.exists()) {
					// 目录不存在创建目录
					file.mkdir();
				}
				// Without "&file=" in the URL, plugname is null and nothing is written or
				// installed.
				plugname = getplugname(plugurl);
				if (plugname != null) {// 判断是否是可用的下载地址
					String jarPath = plugpath + File.separator + plugname;

					File jarFile = new File(jarPath);
					FileOutputStream fos = new FileOutputStream(jarFile);
					int downLoadFileSize = 0;
					int len;
					byte[] buf = new byte[512];
					do {
						len = in.read(buf);
						downLoadFileSize += len;
						// Float division keeps fractions: with fileSize 2048, after one 512-byte
						// read progress is 512/2048*100 = 25, and after four reads it is 100.
						progress = (int) (((float) downLoadFileSize / fileSize) * 100);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
						// A read of -1 marks end of stream; DOWN_OVER is queued and the loop exits
						// without writing.
						if (len <= 0) {
							// 下载结束发消息
							mHandler.sendEmptyMessage(DOWN_OVER);
							break;
						}
						// 写进jar文件
						fos.write(buf, 0, len);
					} while (!interceptFlag);// 点击取消后停止下载
					fos.close();
					in.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns everything after the first "&file=", where 6 is the marker's length:
	 * "a.php?id=3&file=Echo.jar" gives "Echo.jar". Returns null when the marker is absent.
	 */
	private String getplugname(String plugurl) {
		// 从url中提取文件名
		int i = plugurl.indexOf("&file=");
		if (i != -1) {
			return plugurl.substring(i + 6, plugurl.length());
		} else {
			return null;
		}
	}

	/**
	 * Created as a field of the activity, so it handles messages on the main thread; this is the
	 * only place worker results reach views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				// The class loaded is com.fenvovan.robots.plug.ext plus the file name without
				// ".jar" (Echo.jar loads ...ext.Echo), so the jar's file name must match its class
				// name, and that class must implement Plug.
				try {
					// 下载完毕后，将插件装入到DexClassLoader(虚拟机加载插件)中
					DexClassLoader classLoader = new DexClassLoader(plugpath + File.separator + plugname, plugpath, null, getClassLoader());
					// 获得插件类实例
					Plug plug = (Plug) classLoader.loadClass("com.fenvovan.robots.plug.ext." + plugname.replace(".jar", "")).newInstance();
					// 调用init
					plug.init(PlugDownloadActivity.this);
					HashMap<String, Object> setting = plug.GetSetting();
					// The verify value is the MD5 of the plugin name, a fixed salt string and the
					// IMEI. It is stored under "istring:verify" and persisted by the plugin's own
					// SaveSetting.
					String verify = MD5.getMD5(plugname.replace(".jar", "") + "YOUR_SIGN_SALT" + QSet.imei);
					setting.put("istring:verify", verify);
					plug.SaveSetting();
				} catch (Exception e) {
					e.printStackTrace();
					downloadDialog.dismiss();
					Toast.makeText(PlugDownloadActivity.this, "插件下载失败", Toast.LENGTH_SHORT).show();
					break;
				}
				downloadDialog.dismiss();
				Toast.makeText(PlugDownloadActivity.this, "插件下载成功", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				// 新列表在主线程换入，列表控件读的就不会在后台被改
				if (pluglistItems != null) {
					pluglistItems.clear();
					pluglistItems.addAll((List<Map<String, Object>>) msg.obj);
				}
				updatePlugList();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Fetches the plugin catalogue on a new thread by posting the user id and its signature, then
	 * parsing the JSON array "plug" into one map per entry with the keys the adapter reads. If
	 * parsing fails or the array is empty, no message is sent and the current list stays
	 * unchanged.
	 */
	private void loadPlugList() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				String url = "http://qqrobot.example/robot/json.php";
				String sign = MD5Util.MD5(userId + "YOUR_SIGN_SALT");
				String params = "user_id=" + userId + "&" + "sign=" + sign;
				String src = QSet.webqq.postUrl(url, params);
				boolean pay = PayCheck();

				JSONObject json;
				try {
					json = new JSONObject(src);
				} catch (Exception e) {
					return;
				}
				try {
					JSONArray plugs = json.getJSONArray("plug");
					List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < plugs.length(); i++) {
						JSONObject o = (JSONObject) plugs.get(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", o.getString("name"));
						item.put("versionCode", o.getInt("versionCode"));
						item.put("versionName", o.getString("versionName"));
						// installed is true when QSet.plug already holds a plugin under this name.
						if (QSet.plug.containsKey(o.getString("name")))
							item.put("installed", true);
						else
							item.put("installed", false);
						item.put("title", o.getString("title"));
						item.put("desc", o.getString("desc"));
						// For paid users every entry shows price 0, whatever the server sends.
						if (pay) {
							item.put("price", 0);
						} else {
							item.put("price", o.getInt("price"));
						}
						item.put("url", o.getString("url"));
						items.add(item);
					}
					if (plugs.length() > 0)
						mHandler.obtainMessage(8, items).sendToTarget();
				} catch (Exception ex) {
					;
				}
			}
		}).start();
	}

	private void updatePlugList() {
		if (pluglistItems != null) {
			plugadapter = new PlugdownloadAdapter(this, pluglistItems);
			pluglistview.setAdapter(plugadapter);
			plugadapter.notifyDataSetChanged();
		}
	}

	/**
	 * Entry point with the plugin URL and its point price. Paid users download at once; a price of
	 * 0 or less also downloads directly. A balance below the price opens GoToEarn, and an adequate
	 * one asks for confirmation first. Example: need 30 with QSet.point 20 calls GoToEarn(30);
	 * with QSet.point 50 the confirm dialog shows.
	 */
	public void Download(String URL, final int need) {

		plugurl = URL;
		// 如果需要积分，判断积分
		if (PayCheck()) {
			Download();

		} else if (need > 0) {
			if (QSet.point < need) {
				GoToEarn(need);
			} else {
				new AlertDialog.Builder(this).setMessage("下载本插件将消费 " + need + " 积分,当前的积分 " + QSet.point + " ,继续下载？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The new balance arrives later through getUpdatePoints; the download
						// starts without waiting for it.
						AppConnect.getInstance(PlugDownloadActivity.this).spendPoints(need, PlugDownloadActivity.this);
						Download();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		} else {
			Download();
		}
	}

	/**
	 * Balance callback from AppConnect; with no active network the cached balance is forced to 0,
	 * so any priced plugin then routes to GoToEarn.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		if (isNetworkConnected(this)) {
			QSet.point = pointTotal;
		} else {
			QSet.point = 0;
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		Toast.makeText(PlugDownloadActivity.this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise returns
	 * whether the active network is available.
	 */
	public boolean isNetworkConnected(Context context) {

		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plug_download);

		// The "qqrobot" preferences hold the paid-user markers that PayCheck reads.
		user = this.getSharedPreferences("qqrobot", MODE_PRIVATE);

		userId = QSet.imei;

		pluglistItems = new ArrayList<Map<String, Object>>();
		// 创建MyListView和adapter，使之关联
		pluglistview = (MyListView) this.findViewById(R.id.list_plugdl2);
		// 设置下拉刷新的监听器
		pluglistview.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// loadPlugList starts its own thread and returns at once, so onRefreshComplete
				// fires after about 500 ms, not when the list arrives.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(500);
							loadPlugList();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						pluglistview.onRefreshComplete();
					}
				}.execute(null, null, null);

			}
		});

		// plugpath must be set before any download; getDir creates the directory if it is missing.
		plugpath = getDir("plug", MODE_PRIVATE).getAbsolutePath();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pluglistview = null;

		pluglistItems.clear();
		// Nulling the list here is why handler case 8 checks for null.
		pluglistItems = null;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets result code 15, the same one onPlusBack uses, before finishing.
			setResult(15, new Intent());
			finish();
		}
		return super.onKeyDown(keyCode, event);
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

	public void onPay(View view) {
		Paypage();
	}

	public void onPlusBack(View view) {
		setResult(15, new Intent());
		finish();
	}

	public void onRefreshPlus(View view) {
		loadPlugList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConnect.getInstance(this).getPoints(this);
		// Runs on every return to this screen, so a purchase made in the pay view or points earned
		// in the offers screen show up here.
		if (PayCheck()) {
			QSet.jihuo = true;
			findViewById(R.id.layout_plugdl_pay).setVisibility(View.GONE);
		}
		loadPlugList();
	}
}
