/*
 * File helpers for a picture cache: namePicture builds a file name, and the other methods check
 * for, decode and write a PNG at a full path the caller supplies.
 */
package com.fenvovan.robots;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvovan.others.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像在SD卡上的缓存
 */
public class Util {

	/**
	 * 缓存文件名：类型(0好友，1群)加昵称的md5
	 */
	public static String namePicture(int type, String nick) {
		// For example, type 1 gives "1_" followed by the nick's digest and ".png".
		return type + "_" + MD5Util.MD5(nick) + ".png";
	}

	public static boolean findPhotoFromSDCard(String path) {
		return new File(path).exists();
	}

	public static Bitmap getPhotoFromSDCard(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static void savePhotoToSDCard(String path, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
