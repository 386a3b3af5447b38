/*
 * Builds a small tree under /sdcard/robotest, then drives FileChooser through it. The storage root
 * shows no "..". Inside a folder, ".." comes first, then folders, then files, ordered without
 * regard to case (c.txt before Z.txt), and names starting with a dot are hidden. Tapping a file
 * returns its path with RESULT_OK. The back button returns RESULT_CANCELED, and both finish the
 * activity. tearDown removes what was made, including /sdcard itself if the test created it.
 */
package com.ralrorix.android.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.fenvovan.robots.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Browse from /sdcard/ (made here as the device's storage), open folders, go up, pick a file, back. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	static final File SDCARD = new File("/sdcard");
	/**
	 * Records whether /sdcard was absent, so tearDown deletes it only in that case.
	 */
	final boolean made = !SDCARD.exists();
	final File dir = new File(SDCARD, "robotest");

	@After
	public void tearDown() {
		// Files go before their folders because File.delete fails on a non-empty directory; ""
		// deletes robotest itself last.
		for (String f : new String[] { "A/f.txt", "A", "b", ".hidden", "Z.txt", "c.txt", ".h", "" })
			new File(dir, f).delete();
		if (made)
			SDCARD.delete();
	}

	@Test
	public void browsePickAndBack() throws Exception {
		// mkdirs also creates /sdcard if needed; if it can't, the test fails with this message.
		assertTrue("/sdcard cannot be made here", new File(dir, "A").mkdirs());
		new File(dir, "b").mkdir();
		new File(dir, ".hidden").mkdir();
		for (String f : new String[] { "A/f.txt", "Z.txt", "c.txt", ".h" })
			new File(dir, f).createNewFile();

		FileChooser chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		ListView list = chooser.findViewById(R.id.listviewFile);
		assertFalse(names(list).contains(".."));
		tap(list, "robotest");
		assertEquals("当前目录: robotest", chooser.getTitle().toString());
		assertEquals(Arrays.asList("..", "A", "b", "c.txt", "Z.txt"), names(list));
		tap(list, "A");
		assertEquals(Arrays.asList("..", "f.txt"), names(list));
		// ".." goes back up to robotest, where c.txt can be tapped.
		tap(list, "..");
		tap(list, "c.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(new File(dir, "c.txt").getPath(), shadowOf(chooser).getResultIntent().getStringExtra("fileSelected"));
		assertTrue(chooser.isFinishing());

		chooser = Robolectric.buildActivity(FileChooser.class).setup().get();
		ArrayList<View> back = new ArrayList<View>();
		chooser.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_TEXT);
		back.get(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
	}

	static List<String> names(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((Option) list.getAdapter().getItem(i)).getName());
		return l;
	}

	static void tap(ListView list, String name) {
		// indexOf gives -1 for a name not listed; the click then goes to position -1.
		int i = names(list).indexOf(name);
		list.performItemClick(null, i, i);
	}
}
