/*
 * Draws a row of page circles: the pager's adapter gives the count, read afresh at each draw, and
 * setCurrentItem names the filled one. Both setters only store a value and invalidate, so onDraw
 * does all the measuring; without a pager nothing is drawn.
 */
package com.dravilix.photokeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle a page of a ViewPager, the current page's filled. Its owner reports page
 * changes through setCurrentItem.
 */
public class CirclePageIndicator extends View {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private int mCurrentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		invalidate();
	}

	public void setCurrentItem(int item) {
		mCurrentPage = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
		// The circles stand in a centred row, one and a half diameters apart.
		float radius = getHeight() / 4f;
		float step = radius * 3;
		// Example: a 300x40 view gives radius 10 and step 30; five pages start at (300 - 120) / 2
		// = 90, so the centres fall at 90, 120, 150, 180 and 210.
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
		}
	}
}
