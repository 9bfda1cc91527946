/*
 * Adds to a GridView one header view that fills the whole first row. setAdapter wraps any adapter
 * in HeaderAdapter, which puts headerSlots() extra positions ahead of the wrapped items. Position
 * 0 returns the header container. The rest of the first row gets invisible spacers that take the
 * header's height. Later positions map back to the wrapped adapter by subtracting the slot count.
 * addHeaderView swaps in a new header and fires the wrapper's own observable so the grid counts
 * again.
 */
package com.handmark.pulltorefresh.library.mycustomer;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * 可加头部的GridView: addHeaderView的头部占第一整行(位置0..numColumns-1),
 * 适配器的条目从numColumns开始.
 */
public class MyHeaderGridView extends GridView {
	/** 头部(撑满整行的容器) */
	private FrameLayout mHeader;
	/** 要求的列数; 父类构造时经setNumColumns赋值, 所以不写初值 */
	private int mRequestedColumns;

	public MyHeaderGridView(Context context) {
		super(context);
	}

	public MyHeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// headerSlots falls back to this value when getNumColumns() does not give a positive
		// count.
		mRequestedColumns = numColumns;
	}

	/**
	 * Each call builds a new container, so an earlier header is dropped. If no adapter is set yet,
	 * nothing is notified, and the header is counted on the next getCount.
	 */
	public void addHeaderView(View v) {
		mHeader = new FullWidthLayout(getContext());
		mHeader.addView(v);
		ListAdapter adapter = getAdapter();
		// Notifying the wrapper's observable reaches every observer the grid registered through
		// registerDataSetObserver, so the grid counts and lays out again with the new header.
		if (adapter instanceof HeaderAdapter) {
			((HeaderAdapter) adapter).mObservable.notifyChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Null is passed through unwrapped, because a wrapper around null would fail as soon as it
		// read mAdapter.
		super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
	}

	/** 头部占的格数: 一整行 */
	private int headerSlots() {
		// With no header, positions pass through unchanged.
		if (mHeader == null) {
			return 0;
		}
		int n = getNumColumns();
		if (n <= 0) {
			n = mRequestedColumns;
		}
		// Example: a header in a 3-column grid gives 3 slots, so wrapped item 0 sits at grid
		// position 3. If both counts are not positive (AUTO_FIT is -1), the header takes a single
		// cell.
		return n > 0 ? n : 1;
	}

	/** 宽度撑满GridView的容器 */
	private class FullWidthLayout extends FrameLayout {
		public FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The width is the grid's measured width minus its horizontal padding, and the
			// incoming mode is kept, so the header spans the row instead of one column.
			int width = MyHeaderGridView.this.getMeasuredWidth() - MyHeaderGridView.this.getPaddingLeft()
					- MyHeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
					heightMeasureSpec);
		}
	}

	/** 在用户的适配器前加一行: 位置0是头部, 其余是同高的空白格 */
	private class HeaderAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;
		/**
		 * addHeaderView fires this. Every observer is also registered on the wrapped adapter, so
		 * the wrapped adapter's own changes still reach the grid.
		 */
		private final DataSetObservable mObservable = new DataSetObservable();

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			// Example: 3 slots plus 10 items gives 13.
			return headerSlots() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Header-row positions give a null item and id -1. With 3 slots, position 4 maps to
			// wrapped item 1.
			int p = position - headerSlots();
			return p < 0 ? null : mAdapter.getItem(p);
		}

		@Override
		public long getItemId(int position) {
			int p = position - headerSlots();
			return p < 0 ? -1 : mAdapter.getItemId(p);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header-row positions ignore convertView. A spacer takes the header's current height,
			// which is 0 until the header has been laid out.
			int slots = headerSlots();
			if (position >= slots) {
				return mAdapter.getView(position - slots, convertView, parent);
			}
			if (position == 0) {
				return mHeader;
			}
			View blank = new View(parent.getContext());
			blank.setVisibility(View.INVISIBLE);
			blank.setMinimumHeight(mHeader.getHeight());
			return blank;
		}

		@Override
		public int getItemViewType(int position) {
			int p = position - headerSlots();
			// The negative header/footer type keeps these views out of the grid's recycler, so
			// they are never handed to the wrapped adapter as convertView.
			return p < 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getItemViewType(p);
		}

		@Override
		public int getViewTypeCount() {
			// The wrapped count is enough, because the header type is negative and is not counted
			// as a type.
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// A header makes some positions disabled, so this is false whenever a header exists.
			return mHeader == null && mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			// Header and spacer positions are never enabled, so they can't be clicked or selected.
			int p = position - headerSlots();
			return p >= 0 && mAdapter.isEnabled(p);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mObservable.registerObserver(observer);
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mObservable.unregisterObserver(observer);
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
