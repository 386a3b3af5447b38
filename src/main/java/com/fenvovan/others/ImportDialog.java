/*
 * Dialog that lets the user pick a word library, either from a fixed list of bundled files or from
 * a file chosen on storage, and then hands the choice to MainActivity.onImportCiku and closes. It
 * shows one of three panels at a time, main, bundled list or storage, by switching their
 * visibility. The file chooser is started on the hosting activity, so the chosen path comes back
 * there; sdpath is filled only through setEditText. setMain returns the view to the main panel.
 */
package com.fenvovan.others;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenvovan.robots.MainActivity;
import com.fenvovan.robots.R;
import com.ralrorix.android.filechooser.FileChooser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 导入词库窗口
 * 
 * @class ImportDialog
 */
public class ImportDialog extends Dialog {
	/** 包含本对话框的Activity */
	Context context;
	boolean first = true;
	/** 窗口的关闭按钮 */
	private ImageView btn_close = null;
	/** 内置词库导入按钮 */
	private Button btn_import_local = null;
	/** SD卡词库导入按钮 */
	private Button btn_import_sdcard = null;

	/** 内置词库导入确认按钮 */
	private Button btn_import_local2 = null;
	private Button btn_import_local3 = null;
	/** SD卡词库导入确认按钮 */
	private Button btn_import_sdcard2 = null;
	private Button btn_import_sdcard3 = null;
	private Button btn_browser_ciku = null;

	private ArrayAdapter<String> ckadapter;
	private Spinner spinner;

	/**
	 * Labels shown in the spinner. ckList2 holds the bundled file name at the same index, and a
	 * selected position indexes ckList2 directly, so both arrays must keep the same length and
	 * order.
	 */
	private static final String[] ckList = { "默认词库(48754)", "超级话包子词库（男）",
			"超级话包子词库（女）", "歇后语大全整理版(5194)", "骂人词库(175)" };
	private static final String[] ckList2 = { "moren.txt", "male.txt",
			"female.txt", "xiehouyu.txt", "maren.txt" };

	private MainActivity main = null;
	private EditText et_sdPath = null;

	/**
	 * Empty means no file has been chosen. The storage import buttons refuse to go on while it is
	 * empty, and it is cleared each time the storage panel opens.
	 */
	private String sdpath = "";

	// 文件选择的请求id
	private static final int REQUEST_CODE = 1;

	/**
	 * 构造 实例化
	 * 
	 * @param c
	 * @param theme
	 */
	public ImportDialog(Context c, int theme) {
		// The cast below throws ClassCastException for any context that is not a MainActivity.
		super(c, theme);
		this.context = c;
		main = (MainActivity) c;
	}

	/**
	 * Reads the stream to its end into memory and then closes it, so the whole content must fit in
	 * one byte array.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}

	/**
	 * 创建
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_import);
		spinner = (Spinner) findViewById(R.id.spinner2);

		ArrayAdapter.createFromResource(
				main, R.array.planets,
				android.R.layout.simple_spinner_item);

		et_sdPath = (EditText) findViewById(R.id.editTextSdcardPath);

		ckadapter = new ArrayAdapter<String>(main,
				android.R.layout.simple_spinner_item, ckList);
		// 为适配器设置下拉列表下拉时的菜单样式
		ckadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ckadapter);
		
		// 选择词库
		btn_browser_ciku = (Button) findViewById(R.id.btn_browser_ciku);
		// 打开文件选择器
		btn_browser_ciku.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(main, FileChooser.class);
				// Started on the activity rather than on the dialog, so the result arrives in
				// MainActivity's onActivityResult with REQUEST_CODE.
				main.startActivityForResult(i, REQUEST_CODE);

			}
		});

		// SD卡词库按钮
		btn_import_sdcard = (Button) findViewById(R.id.btn_import_sdcard);
		// 切换到SD卡导入界面
		btn_import_sdcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing here means a path picked on an earlier visit cannot be imported without
				// choosing again.
				sdpath = "";
				et_sdPath.setText("");
				findViewById(R.id.layout_importmain).setVisibility(View.GONE);
				findViewById(R.id.layout_importloacl)
						.setVisibility(View.GONE);
				findViewById(R.id.layout_importsdcard).setVisibility(
						View.VISIBLE);

			}
		});
		// 内置词库按钮
		btn_import_local = (Button) findViewById(R.id.btn_import_local);
		// 切换到内置词库导入界面
		btn_import_local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layout_importmain).setVisibility(View.GONE);
				findViewById(R.id.layout_importsdcard).setVisibility(
						View.GONE);
				findViewById(R.id.layout_importloacl).setVisibility(
						View.VISIBLE);

			}
		});

		// 内置词库导入按钮
		btn_import_local2 = (Button) findViewById(R.id.btn_importlocal2);
		btn_import_local2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner position maps straight into ckList2; for example, position 3 selects
				// xiehouyu.txt. The dialog is dismissed before the import call.
				String t = ckList2[spinner.getSelectedItemPosition()];
				dismiss();

				// 调用交由运用层MainActivity实现的导入方法
				main.onImportCiku(t, main.PATHASSETS, main.IMPORTUPDATE);

			}
		});

		// 内置词库导入按钮
		btn_import_local3 = (Button) findViewById(R.id.btn_importlocal3);
		// Same as the button above but passes IMPORTADD instead of IMPORTUPDATE; MainActivity
		// decides what each mode does.
		btn_import_local3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String t = ckList2[spinner.getSelectedItemPosition()];
				dismiss();
				// 调用交由运用层MainActivity实现的导入方法
				main.onImportCiku(t, main.PATHASSETS, main.IMPORTADD);

			}
		});

		// SD卡词库导入按钮
		btn_import_sdcard2 = (Button) findViewById(R.id.btn_importsdcard2);
		btn_import_sdcard2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no file chosen only a Toast is shown and the dialog stays open.
				if (sdpath.equals("")) {
					// 提示一下
					Toast.makeText(main, "请浏览一个词库", Toast.LENGTH_SHORT).show();
				} else {
					String t = sdpath;
					dismiss();
					// 调用交由运用层MainActivity实现的导入方法
					main.onImportCiku(t, main.PATHSDCARD, main.IMPORTUPDATE);
				}
			}
		});
		// SD卡词库导入按钮
		btn_import_sdcard3 = (Button) findViewById(R.id.btn_importsdcard3);
		// Storage counterpart of the button above, passing IMPORTADD instead of IMPORTUPDATE.
		btn_import_sdcard3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sdpath.equals("")) {
					// 提示一下
					Toast.makeText(main, "请浏览一个词库", Toast.LENGTH_SHORT).show();
				} else {
					String t = sdpath;
					dismiss();
					// 调用交由运用层MainActivity实现的导入方法
					main.onImportCiku(t, main.PATHSDCARD, main.IMPORTADD);
				}
			}
		});

		// 关闭按钮
		btn_close = (ImageView) findViewById(R.id.btn_close_login);
		// 为关闭按钮添加事件
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * Keeps the full path for the import but shows only the file name; for example, a path ending
	 * in /ciku/a.txt displays a.txt. Needs onCreate to have run, since et_sdPath is null before
	 * then.
	 */
	public void setEditText(String f) {
		sdpath = f;
		File file = new File(f);
		et_sdPath.setText(file.getName());
		et_sdPath.invalidate();
	}

	/**
	 * Needs onCreate to have set the content view, or these lookups return null.
	 */
	public void setMain() {
		findViewById(R.id.layout_importmain).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_importsdcard).setVisibility(View.GONE);
		findViewById(R.id.layout_importloacl).setVisibility(View.GONE);
	}

}
