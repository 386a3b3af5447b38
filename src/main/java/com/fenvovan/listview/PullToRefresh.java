/*
 * Runs a four-state machine (DONE, PULL, RELEASE, REFRESHING) over the touch stream that a host
 * list forwards, and updates the header text as it goes. The host must call onRefreshComplete to
 * leave REFRESHING, and moves are ignored until it does.
 */
package com.fenvovan.listview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 下拉刷新的头部和拖动逻辑，MyListView和MyExpandableListView共用：
 * 第一项可见时下拉够远显示"松开刷新"，此时松开则显示"正在刷新"并调用onRefresh
 */
class PullToRefresh {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	final TextView header;
	private final Runnable onRefresh;
	private final float releaseDistance;
	private int state = DONE;
	private float startY;

	PullToRefresh(Context context, Runnable onRefresh) {
		this.onRefresh = onRefresh;
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 20, 0, 20);
		header.setText("下拉刷新");
		// The threshold is 60 dp converted to pixels, for example 120 px at density 2.
		releaseDistance = 60 * context.getResources().getDisplayMetrics().density;
	}

	void onTouchEvent(MotionEvent ev, boolean firstVisible) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && firstVisible) {
				// Distance is measured from the last ACTION_DOWN, so dragging back up below the
				// threshold returns the state to PULL.
				if (ev.getY() - startY >= releaseDistance) {
					state = RELEASE;
					header.setText("松开刷新");
				} else {
					state = PULL;
					header.setText("下拉刷新");
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == RELEASE) {
				state = REFRESHING;
				header.setText("正在刷新");
				onRefresh.run();
			} else if (state == PULL) {
				state = DONE;
			}
			break;
		}
	}

	void onRefreshComplete() {
		state = DONE;
		header.setText("下拉刷新");
	}
}
