/*
 * A LinearLayout that, once setScreenWidth has received a positive width, writes that width into
 * every child's layout params before the normal measure, so each child comes out exactly that
 * wide.
 */
package com.alvofen.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WideLinearLayout extends LinearLayout {

	/**
	 * Stays zero until setScreenWidth is called, and a zero or negative value leaves the children
	 * at their own widths.
	 */
	private int mScreenWidth = 0;

	public WideLinearLayout(Context context) {
		super(context);
	}

	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScreenWidth(int width) {
		mScreenWidth = width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Once the screen width is known, every page is exactly one screen wide.
		if (mScreenWidth > 0) {
			for (int i = 0; i < getChildCount(); i++)
				getChildAt(i).getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
