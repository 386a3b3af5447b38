/*
 * Drives the word-base tab of MainActivity through one sequence: the import prompt at login,
 * built-in replace and append imports, a file import through FileChooser, adding a pair, export
 * and clear. count() reads the total shown in the tab, rows() reads the ciku table directly, and
 * tap() clicks a view in the tab by its text. Most steps check both the label and the table.
 */
package com.fenvovan.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvovan.others.QSet;
import com.ralrorix.android.filechooser.FileChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The word-base tab: count, prompt, import (built-in or a chosen file), add, export, clear. */
@RunWith(RobolectricTestRunner.class)
public class CikuTest {
	MainActivity main;

	@After
	public void tearDown() {
		ChatService.running = false;
	}

	@Test
	public void importAddExportClear() throws Exception {
		main = TestHost.login();
		assertEquals("本地词库量：11", count());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未发现聊天词库，是否马上导入", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the import
		// dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();

		// built-in: replace with 超级话包子词库（男）, then add 骂人词库
		Dialog d = ShadowDialog.getLatestDialog();
		// Spinner position 1 with btn_importlocal2 replaces the table with male.txt; below,
		// position 4 with btn_importlocal3 appends maren.txt, so rows must equal both lists in
		// that order.
		d.findViewById(R.id.btn_import_local).performClick();
		((Spinner) d.findViewById(R.id.spinner2)).setSelection(1);
		d.findViewById(R.id.btn_importlocal2).performClick();
		await("本地词库量:6");
		assertEquals(base("male.txt"), rows());
		tap("导入");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_import_local).performClick();
		((Spinner) d.findViewById(R.id.spinner2)).setSelection(4);
		d.findViewById(R.id.btn_importlocal3).performClick();
		await("本地词库量:12");
		List<String> both = new ArrayList<String>(base("male.txt"));
		both.addAll(base("maren.txt"));
		assertEquals(both, rows());

		// SD card: none chosen, then a file picked in FileChooser replaces the table; over 4 KB, a
		// character across byte 4096 (pairs of 24 bytes)
		File txt = new File(Environment.getExternalStorageDirectory(), "my.txt");
		String file = "甲\r\n乙\r\n\r\n丙\r\n丁\r\n\r\n";
		List<String> pairs = new ArrayList<String>(Arrays.asList("甲\n乙", "丙\n丁"));
		// The head is also 24 bytes, so the file is 24 + 200 × 24 = 4824 bytes, and 好 in the 170th
		// pair takes bytes 4094 to 4096, straddling the 4096 mark.
		for (int i = 0; i < 200; i++) {
			file += "你好吗\r\n我很好\r\n\r\n";
			pairs.add("你好吗\n我很好");
		}
		FileOutputStream out = new FileOutputStream(txt);
		out.write(file.getBytes("UTF-8"));
		out.close();
		tap("导入");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_import_sdcard).performClick();
		d.findViewById(R.id.btn_importsdcard2).performClick();
		assertEquals("请浏览一个词库", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.btn_browser_ciku).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
		// The chooser result carries the path in the fileSelected extra, and the dialog shows just
		// the file name.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("fileSelected", txt.getPath()));
		assertEquals("my.txt", ((EditText) d.findViewById(R.id.editTextSdcardPath)).getText().toString());
		d.findViewById(R.id.btn_importsdcard2).performClick();
		await("本地词库量:202");
		// Blank lines separate pairs, giving 202 rows: 甲/乙, 丙/丁 and the 200 copies.
		assertEquals(pairs, rows());
		// 选好的文件在导入前没了：替换导入不清掉词库
		tap("导入");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_import_sdcard).performClick();
		d.findViewById(R.id.btn_browser_ciku).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("fileSelected", txt.getPath()));
		txt.delete();
		d.findViewById(R.id.btn_importsdcard2).performClick();
		TestHost.waitFor(() -> "成功导入　0条数据".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(pairs, rows());
		tap("导入");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_login).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// add: empty keyword, empty reply, then a pair
		tap("添加");
		// The keyword is checked before the reply, so an empty form asks for the keyword first.
		assertEquals("请输入应答关键词", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.edtReplyKeyword)).setText("早");
		tap("添加");
		assertEquals("请输入应答内容", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.edtReplyContent)).setText("早上好");
		tap("添加");
		// The count goes from 202 to 203; this label uses a full-width colon, unlike the ones
		// shown after import.
		assertEquals("本地词库量：203", count());

		// export every pair to ciku/ on the storage
		tap("导出");
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导出词库成功");
			}
		});
		// The success toast holds the export path on its second CRLF-separated line; the file must
		// sit directly in ciku/ and hold every row, with the new 早 pair last, in the same CRLF
		// layout as the imported file.
		String path = ShadowToast.getTextOfLatestToast().toString().split("\r\n")[1];
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ciku").getPath(), new File(path).getParent());
		assertEquals(file + "早\r\n早上好\r\n\r\n", new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));

		// clear asks first
		tap("清空");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否清除所有词库", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, the label reads 0 with an ASCII colon and the table is empty.
		assertEquals("本地词库量:0", count());
		assertTrue(rows().isEmpty());
	}

	String count() {
		return ((TextView) main.findViewById(R.id.textView_ciku2)).getText().toString();
	}

	/**
	 * The search is limited to tab_ciku so that same-text views on other tabs are not hit; get(0)
	 * throws if nothing matches.
	 */
	void tap(String text) {
		ArrayList<View> found = new ArrayList<View>();
		main.findViewById(R.id.tab_ciku).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * Succeeds only when count() equals text exactly, colon style included.
	 */
	void await(final String text) throws Exception {
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(count());
			}
		});
	}

	/**
	 * Each row becomes chat1, a newline and chat2 in table order, the same shape base() produces.
	 */
	static List<String> rows() {
		List<String> l = new ArrayList<String>();
		Cursor c = QSet.db.rawQuery("SELECT chat1, chat2 FROM ciku", null);
		while (c.moveToNext())
			l.add(c.getString(0) + "\n" + c.getString(1));
		c.close();
		return l;
	}

	/** The pairs of a built-in base, from its text in the sources. */
	static List<String> base(String name) throws Exception {
		// Trims the source file and splits it on blank lines made of \n\n, giving one
		// question-and-answer string per pair.
		return Arrays.asList(new String(Files.readAllBytes(Paths.get("src/main/ciku", name)), "UTF-8").trim().split("\n\n"));
	}
}
