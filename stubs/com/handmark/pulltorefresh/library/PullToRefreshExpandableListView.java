/*
 * A small working replacement of the PullToRefresh library's PullToRefreshExpandableListView (see
 * PullToRefreshBase): a pull-to-refresh wrapper around a real ExpandableListView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		// A plain ExpandableListView with no id, unlike the library, which returns its own
		// subclass with the id android.R.id.list.
		return new ExpandableListView(context, attrs);
	}
}
