/*
 * Holds only two callback interfaces, one for pulling the header and one for the footer, each
 * given the view instance.
 */
package com.meltanor.pulltorefresh;

/** 下拉刷新、上拉加载的回调接口 */
public class PullToRefreshView {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
