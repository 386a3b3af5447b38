/*
 * Drives a web login and hands the resulting session to MainActivity, with a side path for file
 * downloads. The visible WebView loads the intent's URL. After each page finishes, injected script
 * sends the HTML to MyJavaScriptInterface, which reads skey and ptwebqq from the cookies and posts
 * GETVFWEBQQ to myHandler. myHandler chains background HTTP calls through QSet.webqq (vfwebqq,
 * then login2), then sets up the SQLite tables and loads a hidden asset page. That page's callHash
 * callback starts MainActivity. Downloads stream to external storage and report to a second
 * handler, which shares the single ProgressDialog field with the login steps.
 */
package com.fenvovan.robots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.fenvovan.others.Global;
import com.fenvovan.others.ImportDialog;
import com.fenvovan.others.ProgressWebView;
import com.fenvovan.others.QSet;
import com.fenvovan.others.Webqq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	/**
	 * webview shows the login pages; webview2 is hidden and only runs the asset page that produces
	 * the hash. Both are static, so removeAllCookie can reach a Context.
	 */
	private static WebView webview,webview2;
	/**
	 * The session strings below start empty and are filled in stages: ptwebqq and skey from
	 * cookies, vfwebqq, uin, port and psessionid from the login replies, and hash from the hidden
	 * page.
	 */
	private String vfwebqq = "";// 线路
	private String ptwebqq = "";// 登录ID
	private String port = "";
	private String cip = "";
	private String status = "";// 状态
	private String uin = "";// 登录QQ
	private String submitUrl="";// 打开的网址
	private String type="";
	private String psessionid="";
	private String hash="";
	private String skey="";
	/**
	 * showSource runs after every page load, so this flag makes sure GETVFWEBQQ is posted at most
	 * once per activity.
	 */
	private boolean first = false;
	private String cookie="";// Cookie
	/**
	 * Sent in both the vfwebqq query and the login2 body, and forwarded to MainActivity.
	 */
	private String clientid="53999199";
	private TextView tvwebtitle;

	static private CookieSyncManager cookieSyncManager;

	/**
	 * Message codes for myHandler, which run in order GETVFWEBQQ, LOGIN, LOGIN_SUCCESS; any failed
	 * step jumps to LOGIN_FAILED.
	 */
	private final static int GETVFWEBQQ = 6;
	private final static int LOGIN = 7;
	private final static int LOGIN_SUCCESS = 8;
	private final static int LOGIN_FAILED = 11;

	/**
	 * Dialog ids for showDialog/onCreateDialog. They are a separate number space from the handler
	 * codes, although DIALOG_DOWNLOAD_PROGRESS and handler code 0 share a value.
	 */
	private final static int DIALOG_DOWNLOAD_PROGRESS = 0;
	private final static int DIALOG_LOADING_PROGRESS = 1;

	private final static int DOWNLOAD = 2;
	private final static int LOADING = 3;
	private final static int DOWNLOAD_FINISH = 4;
	private final static int LOADING_FINISH = 5;
	/**
	 * Both are set by the download thread; fileName is taken from the URL path.
	 */
	private String mSavePath;
	private String fileName;
	// 记录进度条数量
	private int progress;
	// 进度条对话框
	private ProgressDialog dialog = null;
	/**
	 * The download loop keeps reading only while this is false.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Parallel arrays: key[i] is stored with value[i] as one ciku row, and the insert loop runs
	 * over key.length, so both must keep the same length. Repeated keys such as 在吗 give several
	 * replies for one phrase.
	 */
	private String[] key = { "作者", "你好", "你是谁", "在吗", "在吗", "你是谁", "机器人",
			"无聊", "哈哈", "垃圾", "帮助" };
	private String[] value = { "示例网：sample-site.example", "你好，我是[cname]，很高兴与你聊天",
			"我是[cname]", "[cname]一直都在啊", "在啊，[cname]是不怕累的哦", "我是[cname]",
			"哈哈，我就是", "无聊就陪我聊聊天", "[cname]很乐观，很喜欢笑。呵呵", "不允许说脏话哦",
			"请访问示例网sample-site.example查看帮助说明" };

	/**
	 * Runs on the main thread. Worker threads and the JavaScript callback post here instead of
	 * touching views or the dialog themselves.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 开始下载
			case LOADING:
				System.out.println("loading");
				dialog.setMessage("正在读取");
				break;
			// 获取cookie
			case GETVFWEBQQ:
				// The login page has served its purpose once its cookies are captured, so it is
				// stopped and destroyed before the hidden page takes over.
				webview.stopLoading();
				webview.destroy();
				dialog.setMessage("正在登录，请稍等");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// The captured cookie is copied into the shared Webqq instance so its HTTP calls
				// carry the logged-in session.
				QSet.webqq.setCookie(cookie);
				System.out.println("正在获取vfwebqq");
				new Thread(new Runnable() {
					public void run() {
						String resMsg = QSet.webqq
								.HttpGet("http://s.web2.qq.com/api/getvfwebqq?ptwebqq="
										+ ptwebqq
										+ "&clientid="
										+ clientid
										+ "&psessionid=&t="
										+ System.currentTimeMillis());
						// A null reply, a missing or non-zero retcode, a missing vfwebqq or a JSON
						// parse error all lead to the same LOGIN_FAILED path.
						if (resMsg != null) {
							try {
								JSONObject resultObj = new JSONObject(resMsg);
								if (resultObj.has("retcode")) {
									if (resultObj.getInt("retcode") == 0) {
										JSONObject jsonobj = resultObj
												.getJSONObject("result");
										if (jsonobj.has("vfwebqq")) {
											vfwebqq = jsonobj.getString("vfwebqq");// 获取线路codevfwebqq
											System.out.println("获取到vfwebqq="+vfwebqq);
											myHandler.sendEmptyMessage(LOGIN);
										}else{
											myHandler.sendEmptyMessage(LOGIN_FAILED);
										}
									}else{
										myHandler.sendEmptyMessage(LOGIN_FAILED);
									}
								}else{
									myHandler.sendEmptyMessage(LOGIN_FAILED);
								}
							} catch (JSONException e) {
								myHandler.sendEmptyMessage(LOGIN_FAILED);
								e.printStackTrace();
							}
						} else {
							System.out.println("获取vfwebqq失败");
							myHandler.sendEmptyMessage(LOGIN_FAILED);
						}
					}
				}).start();
				break;
			// 调用登录接口
			case LOGIN:
				System.out.println("正在二次登录");
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The refer is updated before the post so the login2 request is sent with
						// it.
						String refer = "http://d.web2.qq.com/proxy.html?v=20130916001&callback=1&id=2";// 请求登录api参数refer
						QSet.webqq.updateRefer(refer);
						// The form field r holds JSON with clientid unquoted as a number. For
						// example, ptwebqq "abc" gives
						// r={"ptwebqq":"abc","clientid":53999199,"psessionid":"","status":"online"}.
						String body = "r={\"ptwebqq\":\"" + ptwebqq
								+ "\",\"clientid\":" + clientid
								+ ",\"psessionid\":\"\",\"status\":\"online\"}";
						String resMsg = QSet.webqq.postUrl(
								"http://d.web2.qq.com/channel/login2", body);
						if (resMsg != null) {
							try {
								JSONObject resultObj = new JSONObject(resMsg);
								if (resultObj.has("retcode")) {
									if (resultObj.getInt("retcode") == 0) {
										JSONObject result = resultObj
												.getJSONObject("result");
										// vfwebqq is overwritten with the value from the login
										// reply. Any missing key makes getString throw, which is
										// caught and reported as LOGIN_FAILED.
										vfwebqq = result.getString("vfwebqq");
										uin = result.getString("uin");
										port = result.getString("port");
										psessionid = result.getString("psessionid");
										myHandler.sendEmptyMessage(LOGIN_SUCCESS);
									}else{
										myHandler.sendEmptyMessage(LOGIN_FAILED);
									}
								}else{
									myHandler.sendEmptyMessage(LOGIN_FAILED);
								}
							} catch (JSONException e) {
								myHandler.sendEmptyMessage(LOGIN_FAILED);
								e.printStackTrace();
							}
						}else{
							myHandler.sendEmptyMessage(LOGIN_FAILED);
						}
					}
				}).start();
				break;
			// 登录成功
			case LOGIN_SUCCESS:
				System.out.println("登录成功");
				// QSet.db must be open before initDb, because initDb and tabIsExist both query it.
				QSet.db = openOrCreateDatabase("qqrobot.db", Context.MODE_PRIVATE,null);
				initDb();
				// Loading the asset page triggers webviewClient.onPageFinished, which needs uin
				// and ptwebqq, so this step runs only after login2 has set uin.
				webview2.loadUrl("file:///android_asset/test.html");
				break;
			//登录失败
			case LOGIN_FAILED:
				if(dialog!=null){
					dialog.dismiss();
				}
				Toast.makeText(WebActivity.this, "网络错误,请重试", Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Creates only the tables that are missing, so seed rows go in once, when a table is first
	 * created, and existing data is never touched. chengyu is filled on its own thread, so
	 * LOGIN_SUCCESS does not wait for it.
	 */
	private void initDb() {
		if (!tabIsExist("user")) {
			QSet.db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, qq LONG,gid LONG,name VARCHAR,warn TINT,credit INT,coin INT,signtime LONG,continuous TINT)");
		}
		if (!tabIsExist("banlist")) {
			QSet.db.execSQL("CREATE TABLE banlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, banqq LONG,reason VARCHAR,bantime LONG)");
		}
		if (!tabIsExist("ciku")) {
			QSet.db.execSQL("CREATE TABLE ciku (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat1 VARCHAR, chat2 VARCHAR)");
			// The seed inserts run in one transaction and are committed together.
			QSet.db.beginTransaction();
			for (int i = 0; i < key.length; i++) {
				QSet.db.execSQL("INSERT INTO ciku VALUES (NULL, ?, ?)",
						new Object[] { key[i], value[i] });
			}
			QSet.db.setTransactionSuccessful();
			QSet.db.endTransaction();
		}
		if (!tabIsExist("chengyu")) {
			System.out.println("创建　chengyu　表");
			new Thread(new Runnable() {
				public void run() {
					QSet.db.execSQL("CREATE TABLE chengyu (_id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR ,pinyin VARCHAR)");
					String txt = readAssetsTxt("chengyu.txt");
					// Each line must be exactly "title,pinyin": "a,b" is inserted, while "a,b,c"
					// or a line with no comma is skipped. An empty asset gives a single empty
					// line, so the table is created but stays empty.
					String[] lines = txt.split("\n");
					QSet.db.beginTransaction();
					for (int i = 0; i < lines.length; i++) {
						String[] ciyu = lines[i].split(",");
						if (ciyu.length == 2) {
							QSet.db.execSQL(
									"INSERT INTO chengyu VALUES (NULL, ? ,?)",
									new Object[] { ciyu[0], ciyu[1] });
						}
					}
					QSet.db.setTransactionSuccessful();
					QSet.db.endTransaction();
					System.gc();
				}
			}).start();
		}
	}

	/**
	 * Opens the asset "ciku" as a zip archive and scans its entries for one whose name equals ch,
	 * decoding it as UTF-8. Returns "" when no entry matches or on any exception, never null.
	 */
	private String readAssetsTxt(String ch) {
		try {
			// Read from the /assets directory
			String endContent = "";
			AssetManager am = getAssets();
			InputStream inputStream = am.open("ciku");
			ZipInputStream inZip = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			String szName = "";
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				if (szName.equals(ch)) {
					endContent = new String(ImportDialog.readStream(inZip), "utf-8");
					break;
				}
			}
			inputStream.close();
			return endContent;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads the static webview's Context, so webview must be assigned first, as it is in onCreate.
	 * Only session cookies are removed; persistent cookies stay.
	 */
	@SuppressWarnings("deprecation")
	public static void removeAllCookie() {
		cookieSyncManager = CookieSyncManager.createInstance(webview
				.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
	}

	public void onBack(View v) {
		finish();
	}

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		AppConnect.getInstance(this).showBannerAd(this,(LinearLayout) findViewById(R.id.AdLinearLayout3));
		Intent intent = getIntent();
		submitUrl = intent.getStringExtra("url");
		type = intent.getStringExtra("type");
		first = false;
	
		webview2 = (WebView) findViewById(R.id.webViewHidden);
		webview2.getSettings().setJavaScriptEnabled(true);// 设置WebView属性,运行执行js脚本
		// Exposed to the hidden page as "webqq". callHash stores the hash, starts MainActivity
		// with every session value (uin is sent as both "uin" and "qq") and finishes this
		// activity.
		webview2.addJavascriptInterface(new Object() {
			public void callHash(final String _hash) {
				new Thread(new Runnable() {
					public void run() {
						System.out.println("生成的 hash:"+_hash);
						hash = _hash;
						Intent intent = new Intent();
						intent.putExtra("uin", uin);
			    		intent.putExtra("vfwebqq", vfwebqq);
			    		intent.putExtra("psessionid", psessionid);
			    		intent.putExtra("skey", skey);
			    		intent.putExtra("hash", hash);
			    		intent.putExtra("qq", uin);
			    		intent.putExtra("clientid", clientid);
			    		intent.putExtra("cookie", cookie);
						intent.setClass(WebActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}).start();
			}
		}, "webqq");
		webview2.setWebViewClient(new webviewClient());
		tvwebtitle = (TextView) findViewById(R.id.tvwebtitle);
		webview = (WebView) findViewById(R.id.webView1);// 获取布局中的WebView控件对象

		if (intent.hasExtra("clean")) {//如果是清楚自动登录按钮
			removeAllCookie();
			Toast.makeText(WebActivity.this, "清除自动登录成功", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		removeAllCookie();//默认清楚cookie

		WebSettings settings = webview.getSettings();
		settings.setUserAgentString(Global.useragent);
		settings.setJavaScriptEnabled(true);// 设置WebView属性,运行执行js脚本
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setDefaultTextEncodingName("utf-8");// 设置编码格式
		webview.getSettings().setDomStorageEnabled(true);
		// The cast requires the layout's webView1 to be a ProgressWebView; the override mirrors
		// each page title into tvwebtitle.
		WebChromeClient wvcc = ((ProgressWebView) webview).new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tvwebtitle.setText(title);
			}
		};
		webview.setWebChromeClient(wvcc);
		// onPageFinished records the final URL so showSource reads cookies for that address,
		// dismisses the loading dialog, and injects script that sends the page HTML to local_obj.
		// shouldOverrideUrlLoading keeps every link inside this WebView.
		webview.setWebViewClient(new WebViewClient() {// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
					@Override
					public void onPageFinished(WebView view, String url) {
						submitUrl = url;
						handler.sendEmptyMessage(LOADING_FINISH);
						if (webview != null) {
							webview.loadUrl("javascript:window.local_obj.showSource('<html>'+document.documentElement.innerHTML+'</html>');");
						}
						super.onPageFinished(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
		// A new Webqq replaces any earlier shared instance, so every login starts with a fresh
		// client.
		QSet.webqq = new Webqq();
		// The dialog is created and assigned to the dialog field here, before the first load, so
		// LOADING_FINISH and the login steps have a dialog to update.
		showDialog(DIALOG_LOADING_PROGRESS);
		// The name "local_obj" must match the name used in the script injected in onPageFinished.
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "local_obj");
		webview.setDownloadListener(new MyWebViewDownLoadListener());// 增加监听。
		webview.loadUrl(submitUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setMessage("downloading…");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.show();
			return dialog;
		case DIALOG_LOADING_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在读取");
			dialog.setCanceledOnTouchOutside(false);// 设置点击外部无法返回键
			dialog.setCancelable(false);
			dialog.show();
			return dialog;
		}
		return null;
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(WebActivity.this, "需要SD卡。",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				showDialog(DIALOG_DOWNLOAD_PROGRESS);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								String sdpath = Environment
										.getExternalStorageDirectory() + "/";
								mSavePath = sdpath + "download";
								URL url1 = new URL(url);
								fileName = new File(url).getName();
								// 创建连接
								HttpURLConnection conn = (HttpURLConnection) url1
										.openConnection();
								conn.connect();
								// 获取文件大小
								int length = conn.getContentLength();
								sendMsg(0, length);
								// 创建输入流
								InputStream is = conn.getInputStream();
								File file = new File(mSavePath);
								// 判断文件目录是否存在
								if (!file.exists()) {
									file.mkdir();
								}
								File apkFile = new File(mSavePath, fileName);
								// The path is stored in Global.apkpath so DOWNLOAD_FINISH can find
								// the file.
								Global.apkpath = apkFile.getAbsolutePath();
								FileOutputStream fos = new FileOutputStream(
										apkFile);
								int count = 0;
								// 缓存
								byte buf[] = new byte[1024 * 4];
								// 写入到文件中
								do {
									// Reads up to 4096 bytes at a time; progress is the percentage
									// of the content length, for example 2048 of 8192 gives 25. A
									// read of zero or fewer bytes sends DOWNLOAD_FINISH and ends
									// the loop.
									int numread = is.read(buf);
									count += numread;
									// 计算进度条位置
									progress = (int) (((float) count / length) * 100);
									// 更新进度
									sendMsg(DOWNLOAD, count);
									if (numread <= 0) {
										sendMsg(DOWNLOAD_FINISH, -1);
										break;
									}
									fos.write(buf, 0, numread);
								} while (!cancelUpdate);// 点击取消就停止下载.
								fos.close();
								is.close();
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// 取消下载对话框显示
						dialog.dismiss();
					}
				}).start();
			}
		}
	}

	final class MyJavaScriptInterface {
		/**
		 * Called from the injected script on a WebView background thread after each page. It acts
		 * only when the intent type is "login", resetting skey and ptwebqq to null first so values
		 * from an earlier page are not reused.
		 */
		public void showSource(String html) {
			if (type.equals("login")) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookie = cookieManager.getCookie(submitUrl);// 复制cookie
				if (cookie != null) {
					// skey must be "@" followed by word characters and then ";". "skey=@AbC1; x=1"
					// yields "@AbC1", while a skey at the very end with no semicolon does not
					// match.
					Pattern pattern = Pattern.compile("skey=(@\\w+);");
					Matcher matcher = pattern.matcher(cookie);
					skey = null;
					ptwebqq = null;
					if (matcher.find()) {
						skey = matcher.group(1);
						System.out.println("skey="+skey);
					}
					// ptwebqq takes everything up to the next ";" or the end of the cookie string.
					Pattern pattern1 = Pattern.compile("ptwebqq=([^;]*)");
					Matcher matcher1 = pattern1.matcher(cookie);//匹配cookie中的ptwebqq内容，并将其放进ptwebqq变量
					if (matcher1.find()) {
						ptwebqq = matcher1.group(1);
					}
					// Login continues only when both values were found, and only the first time.
					if (ptwebqq != null && skey != null && !first) {
						first = true;
						myHandler.sendEmptyMessage(GETVFWEBQQ);
					}
				}	
			}
		}
	}

	class webviewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Passes uin and ptwebqq to the page's getHash as single-quoted JavaScript string
			// arguments. The page's result comes back through the "webqq" callHash method.
			view.loadUrl("javascript:getHash('" + uin + "','" + ptwebqq + "')");
			super.onPageFinished(view, url);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed; the activity closes only through onBack or the end of the
		// login flow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final Handler handler = new Handler() {
		// Handles download progress and the loading dialog. Code 0 sets the bar maximum, and -1
		// shows the "error" string from the message's Bundle as a toast.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case DOWNLOAD:
					// 设置进度条
					dialog.setProgress(msg.arg1);
					dialog.setMessage("正在下载：" + progress + "%");
					break;
				case LOADING_FINISH:
					if (dialog != null) {
						dialog.dismiss();
					}
					break;
				case DOWNLOAD_FINISH:
					// 安装文件
					File apkfile = new File(Global.apkpath);
					if (apkfile.exists()) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apkfile),
								"application/vnd.android.package-archive");
						startActivity(intent);
						dialog.dismiss();
					}
					dialog.dismiss();
					break;
				case 0:
					// 给进度条最大值
					dialog.setMax(msg.arg1);
					break;
				case -1:
					String text = msg.getData().getString("error");
					Toast.makeText(WebActivity.this, text, Toast.LENGTH_LONG)
							.show();
					break;

				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	// 发送消息的方法
	public void sendMsg(int flag, int c) {
		// Packs flag and c into a Message so any thread can post progress to the main-thread
		// handler.
		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = c;
		handler.sendMessage(msg);
	}

	/**
	 * Counts sqlite_master rows of type table with the trimmed name, so " user " matches "user". A
	 * null name, an empty result or any exception, including QSet.db not yet open, gives false.
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			cursor = QSet.db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {

		}
		return result;
	}

}
