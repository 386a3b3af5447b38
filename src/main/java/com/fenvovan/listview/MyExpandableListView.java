/*
 * Wires a PullToRefresh into an ExpandableListView. Its header becomes the first, unselectable
 * row, and every touch reaches it before the list scrolls. A completed pull calls the listener
 * given to setonRefreshListener.
 */
package com.fenvovan.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 可下拉刷新的ExpandableListView
 */
public class MyExpandableListView extends ExpandableListView {
	private OnRefreshListener refreshListener;
	private PullToRefresh pull;

	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pull = new PullToRefresh(context, new Runnable() {
			@Override
			public void run() {
				// The field is called directly, so a listener must be set before the user can pull
				// far enough to refresh.
				refreshListener.onRefresh();
			}
		});
		addHeaderView(pull.header, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pull.onTouchEvent(ev, getFirstVisiblePosition() == 0);
		return super.onTouchEvent(ev);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		// Until this is called, the header stays in the refreshing state and further pulls are
		// ignored.
		pull.onRefreshComplete();
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
