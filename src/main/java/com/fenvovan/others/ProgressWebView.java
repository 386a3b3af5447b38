/*
 * WebView that overlays a thin horizontal progress bar on its content. The constructor adds the
 * bar as a child and installs the inner chrome client, which shows and updates the bar while a
 * page loads and hides it at 100. onScrollChanged moves the bar to the scroll offset, so it stays
 * at the top of the visible area.
 */
package com.fenvovan.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {
	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
		// 15 pixels high at offset 0,0. These absolute layout params are what onScrollChanged
		// casts back and moves.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 15, 0, 0));
		addView(progressbar);
		setWebChromeClient(new WebChromeClient());
	}

	// addView(View) 照常添加子视图（构造函数靠它加入进度条）
	@SuppressWarnings("deprecation")
	@Override
	public void addView(View child) {
		super.addView(child);
	}

	// 重写这个函数是为了让进度条可以跟随滚动条的移动而移动
	@SuppressWarnings("deprecation")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		LayoutParams lp = (LayoutParams) progressbar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				progressbar.setVisibility(GONE);
			} else {
				if (progressbar.getVisibility() == GONE)
					progressbar.setVisibility(VISIBLE);
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

	}
}
