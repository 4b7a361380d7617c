/*
 * A small working replacement of the PullToRefresh library's PullToRefreshListView (see
 * PullToRefreshBase): a pull-to-refresh wrapper around a real ListView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// A plain ListView with no id, unlike the library, which returns its own subclass with the
		// id android.R.id.list.
		return new ListView(context, attrs);
	}
}
