/*
 * Gives a MyHeaderGridView pull-to-refresh support, pulling vertically. createRefreshableView
 * picks the inner grid class by SDK level. Both classes send setEmptyView to the outer view
 * through EmptyViewMethodAccessor. On API 9 and up, the grid's overscroll is also reported to
 * OverscrollHelper.
 */
package com.handmark.pulltorefresh.library.mycustomer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * 下拉刷新的MyHeaderGridView, 同库里的PullToRefreshGridView.
 */
public class MyPullToRefreshHeaderGridView extends PullToRefreshAdapterViewBase<MyHeaderGridView> {

	public MyPullToRefreshHeaderGridView(Context context) {
		super(context);
	}

	public MyPullToRefreshHeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyPullToRefreshHeaderGridView(Context context, Mode mode) {
		super(context, mode);
	}

	public MyPullToRefreshHeaderGridView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected final MyHeaderGridView createRefreshableView(Context context, AttributeSet attrs) {
		final MyHeaderGridView gv;
		// GINGERBREAD is API 9, where View.overScrollBy was added.
		if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
			gv = new InternalGridViewSDK9(context, attrs);
		} else {
			gv = new InternalGridView(context, attrs);
		}
		// A view needs an id for Android to save and restore its state, such as the scroll
		// position.
		gv.setId(R.id.gridview);
		return gv;
	}

	class InternalGridView extends MyHeaderGridView implements EmptyViewMethodAccessor {

		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Sends the call to the outer view. setEmptyViewInternal reaches GridView's own
			// setEmptyView without going through this redirect.
			MyPullToRefreshHeaderGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}

	@TargetApi(9)
	final class InternalGridViewSDK9 extends InternalGridView {

		public InternalGridViewSDK9(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// super runs first and its result is returned unchanged. The helper call only adds the
			// pull-to-refresh reaction. Note that the helper takes deltaX, scrollX, deltaY,
			// scrollY in that order.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(MyPullToRefreshHeaderGridView.this, deltaX, scrollX, deltaY, scrollY,
					isTouchEvent);
			return returnValue;
		}
	}
}
