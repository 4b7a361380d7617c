/*
 * A small working replacement of the PullToRefresh library's PullToRefreshBase, with only what the
 * app's screens call. It wraps a real list (getRefreshableView) whose row 0 is a header that shows
 * the labels (ILoadingLayout) while pulling or refreshing, and is of no height otherwise: tests read
 * it as list.getAdapter().getView(0, null, list), a LinearLayout holding the label TextView.
 * Pulling down at the top (PULL_FROM_START) or up at the end (PULL_FROM_END) past a threshold calls
 * onPullDownToRefresh / onPullUpToRefresh; setRefreshing(true) starts the pull-down refresh,
 * setLoadingMore(true) the load-more, onRefreshComplete() ends either; scrolling to the last row
 * calls onLastItemVisible.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends ListView> extends FrameLayout implements
		View.OnTouchListener, AbsListView.OnScrollListener {

	public static enum Mode {
		/**
		 * The library's Mode also has BOTH and MANUAL_REFRESH_ONLY; in this stub a list can be
		 * pulled from one end only.
		 */
		DISABLED, PULL_FROM_START, PULL_FROM_END
	}

	public static interface OnRefreshListener2<V extends ListView> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private static final int IDLE = 0, REFRESHING = 1, LOADING_MORE = 2;

	private final T list;
	private final Labels start = new Labels("下拉刷新..."), end = new Labels("上拉刷新...");
	private final TextView label;
	private final float threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> refreshListener;
	private OnLastItemVisibleListener lastItemListener;
	private int state = IDLE;
	private float downY;
	private boolean lastVisible;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = createRefreshableView(context, attrs);
		list.setId(android.R.id.list);
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		int pad = (int) (15 * getResources().getDisplayMetrics().density);
		label.setPadding(0, pad, 0, pad);
		label.setVisibility(View.GONE);
		row.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		list.addHeaderView(row, null, false);
		list.setOnTouchListener(this);
		list.setOnScrollListener(this);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		threshold = 60 * getResources().getDisplayMetrics().density;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return list;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		// This stub gives the start labels whenever includeStart is true and ignores includeEnd.
		// The library's proxy instead passes each setter to every layout asked for, so both ends
		// change when both flags are true.
		return includeStart ? start : end;
	}

	public void setAdapter(ListAdapter adapter) {
		list.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(listener);
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		refreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		lastItemListener = listener;
	}

	/** Starts the pull-down refresh unless a refresh or load-more is already running. */
	public void setRefreshing(boolean refreshing) {
		// Here false ends any refresh or load-more. In the library the argument only chooses
		// whether to scroll to the refreshing header, and refreshing starts either way.
		if (!refreshing) {
			onRefreshComplete();
		} else if (state == IDLE) {
			start(true);
		}
	}

	/** Starts the load-more (onPullUpToRefresh) unless a refresh or load-more is already running. */
	public void setLoadingMore(boolean loadingMore) {
		if (!loadingMore) {
			onRefreshComplete();
		} else if (state == IDLE) {
			start(false);
		}
	}

	public void onRefreshComplete() {
		state = IDLE;
		show(null);
	}

	private void show(CharSequence text) {
		label.setText(text);
		label.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	private void start(boolean down) {
		state = down ? REFRESHING : LOADING_MORE;
		show(down ? start.refreshing : end.refreshing);
		if (refreshListener != null) {
			if (down) {
				refreshListener.onPullDownToRefresh(this);
			} else {
				refreshListener.onPullUpToRefresh(this);
			}
		}
	}

	/** 1 for a pull down at the top, -1 for a pull up at the end, 0 when the mode allows neither. */
	private int direction(float dy) {
		int n = list.getChildCount();
		// Row 0 is the header, of no height while idle, so the top may show row 0 or row 1.
		if (dy > 0 && mode == Mode.PULL_FROM_START && (n == 0
				|| list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= list.getPaddingTop())) {
			return 1;
		}
		if (dy < 0 && mode == Mode.PULL_FROM_END && (n == 0 || list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom())) {
			return -1;
		}
		return 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float dy = event.getY() - downY;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (state == IDLE && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_POINTER_UP) {
			int d = action == MotionEvent.ACTION_CANCEL ? 0 : direction(dy);
			boolean past = Math.abs(dy) > threshold;
			if (action == MotionEvent.ACTION_UP && d != 0 && past) {
				start(d > 0);
			} else if (action == MotionEvent.ACTION_MOVE) {
				Labels l = d > 0 ? start : end;
				show(d == 0 ? null : past ? l.release : l.pull);
			} else {
				onRefreshComplete();
			}
		}
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only rows of the adapter count, and only once the list has been scrolled (its first row,
		// after the headers, is out of sight): rows that all fit on the screen call nothing here.
		int headers = list.getHeaderViewsCount();
		boolean last = totalItemCount > headers && firstVisibleItem + visibleItemCount >= totalItemCount;
		boolean scrolled = last && firstVisibleItem > 0
				&& (firstVisibleItem > headers || view.getChildAt(0).getTop() < view.getPaddingTop());
		if (scrolled && !lastVisible && lastItemListener != null) {
			lastItemListener.onLastItemVisible();
		}
		lastVisible = last;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && lastVisible && lastItemListener != null) {
			lastItemListener.onLastItemVisible();
		}
	}

	/** The labels of one end of the list. */
	private static class Labels implements ILoadingLayout {
		CharSequence pull, release = "放开刷新...", refreshing = "正在载入...";

		Labels(CharSequence pull) {
			this.pull = pull;
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			pull = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			refreshing = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			release = releaseLabel;
		}
	}
}
