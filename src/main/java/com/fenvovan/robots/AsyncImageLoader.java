/*
 * Loads avatar bitmaps from three places in turn: an in-memory map of soft references keyed by
 * file name, a file in the shared cache folder on external storage, and finally a download on a
 * new thread. When the first two miss, loadImage returns null at once. When the download finishes,
 * the bitmap is saved to disk, put in the map and handed to the caller's ImageCallBack through a
 * Handler on the thread that called loadImage.
 */
package com.fenvovan.robots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvovan.others.QSet;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主要是图片的异步处理，并缓存在SD卡中
 * @see cachedir
 *用回调函数来设明调用地址
 */
public class AsyncImageLoader {
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = null;
	/**
	 * Static, so every instance shares it; each constructor sets it again and creates the folder
	 * if it is absent.
	 */
	private static String cachedir;
	private Context context;
	public AsyncImageLoader(Context context){
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		this.context=context;
		cachedir=Environment.getExternalStorageDirectory().getPath()+"/robotcache/";
		File destDir = new File(cachedir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
	}
	//没有网络返回；在下载线程上调用，提示交给主线程显示
	private boolean hasNet(final Context context){
		boolean netOk = true;
		ConnectivityManager cmr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cmr.getActiveNetworkInfo();
		if(networkInfo == null|| !networkInfo.isAvailable()){  
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), "请先连接Internet！", Toast.LENGTH_SHORT).show();
				}
			});
			netOk = false;
	    }else{
	    	 cmr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();  
		}
		return netOk;
	}
	public Bitmap loadImage(final ImageView imageView, final String imageURL,final String nick,final int type,
			final ImageCallBack imageCallBack) {
			final String filename=Util.namePicture(type, nick);
		// If the key is present but its bitmap has been reclaimed, the SD card is not checked and
		// the image is downloaded again.
		if (imageCache.containsKey(filename)) {
			SoftReference<Bitmap> softReference = imageCache.get(filename);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}else{
			if(Util.findPhotoFromSDCard(cachedir+filename)){
				return Util.getPhotoFromSDCard(cachedir+filename);
			}
		}
		// Created on the calling thread, so handleMessage and the callback run on that thread's
		// Looper, normally the UI thread.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				imageCallBack.setImage(imageView, (Bitmap) msg.obj);
			}
		};
		new Thread() {
			public void run() {
				// Without a network the thread ends with no callback, so the caller's default
				// image stays in place.
				if(hasNet(context)){
					InputStream in=QSet.webqq.HttpGetStream(imageURL);
					try {
						final Bitmap bitmap = new BitmapDrawable(in).getBitmap();
						if (bitmap != null) {
							String filename=Util.namePicture(type, nick);
							Util.savePhotoToSDCard(cachedir+filename, bitmap);
							imageCache.put(filename, new SoftReference<Bitmap>(bitmap));
							Message message = myHandler.obtainMessage(0, bitmap);
							myHandler.sendMessage(message);
						}
					} catch (Exception e) { e.printStackTrace();}
					finally {
						try { if (in != null) in.close(); } catch (Exception e) { }
					}
				}
			}
		}.start();
		// 先返回null，由调用方加载默认图片
		return null;
	}

	public interface ImageCallBack {
		 //回调函数
		public void setImage(ImageView imageView, Bitmap bitmap);
	}
}
