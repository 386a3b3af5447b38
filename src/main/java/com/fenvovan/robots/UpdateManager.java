/*
 * Checks for a newer build in two steps. checkUpdateInfo fetches the update JSON on a new thread
 * through the shared QSet.webqq and posts the text to mHandler. The handler compares the JSON's
 * versionCode with the installed one, then shows the download dialog or, when showLatest is set, a
 * toast. A failed fetch sends nothing, so it stays silent.
 */
package com.fenvovan.robots;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenvovan.others.QSet;

import org.json.JSONObject;

/**
 * 检查更新：从服务器读取最新版本，有新版本时提示下载
 */
public class UpdateManager {
	private static final String UPDATE_URL = "http://qqrobot.example/robot/update.php";
	private Context mContext;
	// 已是最新版本时是否提示
	private boolean showLatest;

	/**
	 * The Handler is created without a Looper argument, so it runs on the thread that builds the
	 * UpdateManager. That thread must have a Looper and be the UI thread, since the handler shows
	 * dialogs and toasts.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// For example, server 3 against installed 2 offers the update, while an equal or
				// lower code falls to the toast branch.
				if (json.getInt("versionCode") > versionCode) {
					showNoticeDialog(json.getString("versionName"), json.getString("url"));
				} else if (showLatest) {
					Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public UpdateManager(Context context, boolean showLatest) {
		mContext = context;
		this.showLatest = showLatest;
	}

	public void checkUpdateInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String info = QSet.webqq.HttpGet(UPDATE_URL);
				if (info != null) {
					mHandler.obtainMessage(0, info).sendToTarget();
				}
			}
		}).start();
	}

	private void showNoticeDialog(String versionName, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("发现新版本");
		builder.setMessage("发现新版本 " + versionName + "，是否下载？");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("type", "web");
				mContext.startActivity(intent);
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
