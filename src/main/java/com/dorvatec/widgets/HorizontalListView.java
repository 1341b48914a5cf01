package com.dorvatec.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 横向列表：只有一行的GridView，列数跟着adapter的条数走
 * A horizontal list: a GridView of one row, one column per adapter item,
 * each column of a fixed width (android:columnWidth, 86dp if not set).
 * It is as wide as its items when its parent lets it (e.g. in a HorizontalScrollView),
 * else as wide as its parent allows. Item clicks come through setOnItemClickListener.
 */
public class HorizontalListView extends GridView {

	private static final float DEFAULT_COLUMN_WIDTH_DP = 86f;

	private ListAdapter mAdapter;
	//数据变化时重设列数 keeps the column count equal to the item count
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateNumColumns();
		}

		@Override
		public void onInvalidated() {
			updateNumColumns();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStretchMode(NO_STRETCH);
		setNumColumns(1);
		if (getRequestedColumnWidth() <= 0) {
			setColumnWidth((int) (DEFAULT_COLUMN_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f));
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		updateNumColumns();
	}

	private int itemCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private void updateNumColumns() {
		setNumColumns(Math.max(1, itemCount()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//所有条目排成一行需要的宽度 the width of all items in one row
		int count = itemCount();
		int wanted = count * getRequestedColumnWidth() + Math.max(0, count - 1) * getRequestedHorizontalSpacing()
				+ getPaddingLeft() + getPaddingRight();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(wanted, MeasureSpec.EXACTLY);
		} else if (widthMode == MeasureSpec.AT_MOST) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(wanted, widthSize), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
