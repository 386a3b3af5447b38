/*
 * Robolectric tests of helper classes against the app's own build. They cover the MD5 of a string
 * and of a file, a null digest for a missing file, and the label, package info and resource ids
 * that ApplicationUtil and ResourceUtil read from the running application.
 */
package com.fenvovan.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fenvovan.robots.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void digestsOfTextAndFile() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5("abc"));
		// a digest with a leading zero keeps all 32 digits
		File file = tmp.newFile("plug.jar");
		FileOutputStream out = new FileOutputStream(file);
		out.write("plug8".getBytes("UTF-8"));
		out.close();
		assertEquals("0925d52406a0f1c1d22940eeacfc23ee", FileDigest.getFileMD5(file.getPath()));
		// A missing file yields null rather than an exception.
		assertNull(FileDigest.getFileMD5(new File(tmp.getRoot(), "none.jar").getPath()));
	}

	@Test
	public void appLabelInfoAndResourceIds() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("QQ群机器人", ApplicationUtil.getProgramNameByPackageName(context, "com.fenvovan.robots"));
		// An unknown package gives null instead of throwing.
		assertNull(ApplicationUtil.getProgramNameByPackageName(context, "com.example.none"));

		ResourceUtil util = new ResourceUtil(context);
		ApkInfo info = util.getApkInfo();
		assertEquals("com.fenvovan.robots", info.packageName);
		assertEquals(R.drawable.ic_launcher, info.iconId);
		assertNotNull(info.iconDrawable);
		assertEquals("QQ群机器人", info.programName);
		// These version values come from the app's build configuration, so they change whenever
		// that version does.
		assertEquals(1, info.versionCode);
		assertEquals("1.0", info.versionName);
		assertEquals(R.string.app_name, util.getResId("app_name", "string"));
		// An unknown resource name yields 0 rather than throwing.
		assertEquals(0, util.getResId("none", "string"));
	}
}
