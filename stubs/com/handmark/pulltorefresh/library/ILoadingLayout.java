/*
 * A small working replacement of the PullToRefresh library's ILoadingLayout: the labels that the
 * pull-to-refresh list shows while pulling, past the threshold and while refreshing.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
