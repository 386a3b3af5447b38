/*
 * Drives the WebChromeClient that ProgressWebView registers on itself and checks the ProgressBar
 * that is its first child. The bar shows and tracks load progress, keeps its AbsoluteLayout y
 * equal to the vertical scroll, hides at 100, and shows again when a new load starts.
 */
package com.fenvovan.others;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressWebViewTest {

	@SuppressWarnings("deprecation")
	@Test
	public void barShowsWhileLoadingFollowsScrollAndHidesAt100() {
		ProgressWebView view = new ProgressWebView(RuntimeEnvironment.getApplication(), null);
		// The cast relies on the bar being the view's first child.
		ProgressBar bar = (ProgressBar) view.getChildAt(0);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();

		chrome.onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		// Scrolling to y 120 must move the bar's layout y to 120 too, keeping it at the top of
		// what is shown.
		view.scrollTo(0, 120);
		assertEquals(120, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
		chrome.onProgressChanged(view, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// the next page shows it again
		chrome.onProgressChanged(view, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
