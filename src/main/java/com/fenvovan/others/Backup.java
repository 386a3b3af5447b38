/*
 * Copies an app's private shared_prefs and databases directories to a folder on external storage
 * and back again. The constructor fixes all six paths once, from the package name that
 * ResourceUtil reports. doBackup and doRestore first look for one database file in the backup
 * folder. When it exists they ask for confirmation in a dialog, otherwise they copy at once.
 * Copying recurses through copyDirectiory and copyFile, and each outcome is reported with a Toast.
 */
package com.fenvovan.others;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Backup {
	private String SHARED_PREFS;
	private String DATABASES;
	private String APP_PATH;

	private String BACKUP_SHARED_PREFS;
	private String BACKUP_DATABASES;
	private String BACKUP_PATH;

	private Context mContext;

	/**
	 * Paths are computed only here, so if storage is mounted later this instance keeps using the
	 * fallback path.
	 */
	public Backup(Context context) {
		mContext = context;

		// set backup target package
		ApkInfo apkInfo = new ResourceUtil(mContext).getApkInfo();
		// 拼凑出应用的数据目录
		APP_PATH = "/data/data/" + apkInfo.packageName;
		SHARED_PREFS = APP_PATH + "/shared_prefs";
		DATABASES = APP_PATH + "/databases";
		// 拼出备份的文件夹路径
		String mount = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts as usable; read-only and every other state fall
		// through to the root-level path.
		if (Environment.MEDIA_MOUNTED.equals(mount)) {
			BACKUP_PATH = Environment.getExternalStorageDirectory()
					+ "/qqrobot/backup/";
		} else {
			// 没有SD卡时使用根目录下的路径
			BACKUP_PATH = "/com.fenvovan.robots/backup/";
			Toast.makeText(mContext, "没有检测到SD卡，可能无法备份成功",
					Toast.LENGTH_SHORT).show();
		}

		// Both base paths end with a slash, so the package name is appended as the last path
		// segment without adding a separator.
		BACKUP_PATH += apkInfo.packageName;
		// The backup side is named "database" while the app side is "databases"; backup and
		// restore copy between exactly these pairs, so the names must change together.
		BACKUP_DATABASES = BACKUP_PATH + "/database";
		BACKUP_SHARED_PREFS = BACKUP_PATH + "/shared_prefs";
	}

	/**
	 * 备份数据库文件
	 */
	private boolean backupDB() {
		return copyDir(DATABASES, BACKUP_DATABASES, "备份数据库文件成功:"
				+ BACKUP_DATABASES, "备份数据库文件失败");
	}

	/**
	 * 备份SharePrefs配置文件
	 */
	private boolean backupSharePrefs() {
		return copyDir(SHARED_PREFS, BACKUP_SHARED_PREFS, "备份配置文件成功:"
				+ BACKUP_SHARED_PREFS, "备份配置文件失败");
	}

	/**
	 * 拷贝目录
	 * 
	 * @param src
	 * @param desc
	 * @param successInfo
	 * @param failInfo
	 */
	private final boolean copyDir(String src, String desc, String successInfo,
			String failInfo) {
		// Turns the exception-based copy into a boolean plus a Toast. The first IOException from
		// any file stops the rest of the copy, so files copied before it stay in place.
		try {
			copyDirectiory(src, desc);
		} catch (IOException e) {
			e.printStackTrace();
			showToast(failInfo);
			return false;
		}
		showToast(successInfo);
		return true;
	}

	/**
	 * 拷贝整个目录的内容
	 * 
	 * @param srcDirName
	 * @param destDirName
	 * @throws IOException
	 */
	private void copyDirectiory(String srcDirName, String destDirName)
			throws IOException {
		// The destination, with any missing parents, is created before the source is listed, so it
		// exists even when listing the source fails.
		File dir = new File(destDirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dir = new File(srcDirName);
		File[] files = dir.listFiles();
		// 源目录不存在或不可读
		if (files == null) {
			throw new IOException("cannot list " + srcDirName);
		}
		// Regular files are copied into the destination by name. Subdirectories recurse with both
		// paths extended by the same name, which mirrors the whole tree.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				File mfile = new File(new File(destDirName).getAbsolutePath()
						+ File.separator + files[i].getName());
				copyFile(files[i], mfile);
			}
			if (files[i].isDirectory()) {
				String dir1 = srcDirName + "/" + files[i].getName();
				String dir2 = destDirName + "/" + files[i].getName();
				copyDirectiory(dir1, dir2);
			}
		}
	}

	/**
	 * 拷贝文件到指定文件
	 * 
	 * @param src
	 *            源文件
	 * @param desc
	 *            目标文件
	 * @throws IOException
	 */
	private void copyFile(File src, File desc) throws IOException {
		// Reads and writes through a 5 KB buffer until read returns -1. An existing destination
		// file is truncated and overwritten.
		FileInputStream fi = new FileInputStream(src);
		BufferedInputStream inBuff = new BufferedInputStream(fi);
		FileOutputStream fo = new FileOutputStream(desc);
		BufferedOutputStream outBuff = new BufferedOutputStream(fo);

		byte[] b = new byte[1024 * 5];
		int len;
		while ((len = inBuff.read(b)) != -1) {
			outBuff.write(b, 0, len);
		}
		// 刷新此缓冲的输出流
		outBuff.flush();
		// 关闭流
		inBuff.close();
		outBuff.close();
		fo.close();
		fi.close();
	}

	/**
	 * 获取备份时间。没有备份文件时返回null
	 */
	private String getBackupTime(String backupDir) {
		// Formats the path's last-modified time with Date.toString in the default time zone; null
		// means nothing exists at that path.
		String result = null;
		File f = new File(backupDir);
		if (f.exists()) {
			Long timestamp = f.lastModified();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp);
			result = cal.getTime().toString();
		}
		return result;
	}

	/**
	 * 恢复数据库文件
	 */
	private boolean restoreDB() {
		return copyDir(BACKUP_DATABASES, DATABASES, "恢复数据库文件成功，请重新启动",
				"恢复数据库文件失败");
	}

	/**
	 * 恢复SharePrefs配置文件
	 */
	private boolean restoreSharePrefs() {
		return copyDir(BACKUP_SHARED_PREFS, SHARED_PREFS, "恢复配置文件成功，请重新启动",
				"恢复配置文件失败");
	}

	// 显示Toast方法
	private final void showToast(String show) {
		Toast.makeText(mContext, show, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 备份数据
	 */
	public void doBackup() {
		// Only this one database file stands for an existing backup. The dialog appears only
		// before overwriting it, and cancelling copies nothing.
		String backupTime = getBackupTime(BACKUP_DATABASES + "/qqrobot.db");
		if (backupTime != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage("检测到上次备份的数据，备份时间为：" + backupTime + "\n是否替换?");
			dialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both copies run even if the first one fails, and each shows its own
							// Toast.
							backupDB();
							backupSharePrefs();
						}
					});
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog.show();
		} else {
			backupDB();
			backupSharePrefs();
		}
	}

	/**
	 * 恢复数据
	 */
	public void doRestore() {
		// Without that file the restore runs with no prompt. If the backup folder itself is
		// missing, each copy fails to list it and shows its failure Toast.
		String backupTime = getBackupTime(BACKUP_DATABASES + "/qqrobot.db");
		if (backupTime != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage("检测到上次备份的数据，备份时间为：" + backupTime + "\n是否恢复?");
			dialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restoreDB();
							restoreSharePrefs();
						}
					});
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog.show();
		} else {
			restoreDB();
			restoreSharePrefs();
		}
	}
}
