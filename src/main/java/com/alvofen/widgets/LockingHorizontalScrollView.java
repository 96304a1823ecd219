/*
 * A horizontal scroller that moves its content in pages as wide as its first measured width, and
 * snaps to whole pages after flings and drags. A GestureDetector gets events from both
 * onInterceptTouchEvent and onTouchEvent. It decides from a gesture's first scroll whether that
 * gesture is horizontal or vertical, and vertical gestures are left to the children. When the
 * finger lifts with no fling in the last 100 ms, the view snaps in the direction of the last
 * scroll delta, or to the nearest page if edges are insensitive. A position set before measuring
 * is held and applied at the next layout.
 */
package com.alvofen.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class LockingHorizontalScrollView extends HorizontalScrollView {

	private static final String TAG = "LockingHorizontalScrollView";

	public interface ScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public LockingHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();

	}
	public void setOnScrollChangedListener(ScrollChangedListener l) {
		mListener = l;
	}
	
	public void setInsensitiveEdges(boolean value) {
		mInsensitiveEdges = value;
	}

	boolean mScrollingHorizontally = false;
	boolean mScrollingVertically = false;
	private GestureDetector mGestureDetector;
	int mScreenWidth = 0;
	/**
	 * -1 means nothing is pending; setPosition stores a page here while the width is still
	 * unknown, and onLayout applies it and clears it.
	 */
	int mScheduledPosition = -1;
	private ScrollChangedListener mListener;
	private boolean mInsensitiveEdges = false;
	/**
	 * Reset on each down and overwritten by every onScroll, so on lift it holds the last
	 * distanceX, which completeScroll uses as its direction.
	 */
	float mLastScrollDelta = 0;
	/**
	 * A lift within 100 ms of this time skips snapping, so the fling's smooth scroll is not
	 * replaced by a second one.
	 */
	long mLastFlingTimestamp = 0;

	private void init() {
		mGestureDetector = new GestureDetector(new GestureListener());

	}
	
	/*
	 * Children may neither move the scroll position by taking focus nor
	 * prevent this view from intercepting touch events.
	 */
	@Override
	public void requestChildFocus(View child, View focused) {
		
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is captured only from the first measure with this value at zero, and later
		// size changes never update it. The first child must be a WideLinearLayout, or the cast
		// throws.
		if (mScreenWidth == 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			Log.d(TAG, "Setting screen width to " + width);
			mScreenWidth = width;
			if (getChildCount() > 0) {
				((WideLinearLayout) getChildAt(0)).setScreenWidth(width);
			}
		}
		

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// This runs after super.onLayout, so the content has been laid out before the held page is
		// scrolled to.
		if (mScheduledPosition != -1) {
			setPosition(mScheduledPosition);
			mScheduledPosition = -1;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mScrollingHorizontally = false;
			mScrollingVertically = false;
			break;
		}
		// Once a gesture is marked vertical, returning false lets the child keep receiving its
		// events.
		if (mScrollingVertically)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mScrollingHorizontally = false;
			mScrollingVertically = false;
			// Near an edge the lift snaps to the nearest page: with offset 1700 and width 1000,
			// (1700 + 500) / 1000 gives page 2.
			if (SystemClock.uptimeMillis() - mLastFlingTimestamp > 100) {			
				float x = ev.getRawX();
				if (mInsensitiveEdges && (x < 20 || x > mScreenWidth - 20)) {
					Log.d(TAG, "ACTION_UP close to edge (x="+x+"), ignoring");
					int closestPosition = (computeHorizontalScrollOffset() + mScreenWidth / 2) / mScreenWidth;
					setPosition(closestPosition);							
					break;
				}				
				Log.d(TAG, "ACTION_UP, but didn't detect a fling");
				completeScroll(mLastScrollDelta);
			}
			break;
		}
		// Returning true here keeps ACTION_UP from reaching the base class.
		if (ev.getAction() == MotionEvent.ACTION_UP)
			return true;
		return super.onTouchEvent(ev);
	}

	public void scrollLeft() {
		int targetPage = getPosition() - 1;
		// Stops at page 0, while scrollRight sets no upper limit of its own.
		if (targetPage >= 0)
			smoothScrollTo(targetPage * mScreenWidth, 0);
	}

	public void scrollRight() {
		int targetPage = getPosition() + 1;
		smoothScrollTo(targetPage * mScreenWidth, 0);
	}

	public int getPosition() {
		if (mScreenWidth == 0)
		{
			Log.w(TAG, "getPosition() while mScreenWidth=0");
			return 0;
		}			
		// Integer division gives the page at the left edge: offset 1999 with width 1000 is page 1.
		return computeHorizontalScrollOffset() / mScreenWidth;
	}

	public void setPosition(int p) {
		Log.d(TAG, "setPosition p=" + p + " w=" + mScreenWidth);
		if (mScreenWidth == 0) {
			mScheduledPosition = p;
			return;
		}
		
		Log.d(TAG, "scrolling to: " + p + "*" + mScreenWidth);
		scrollTo(p * mScreenWidth, 0);
	}

	private class GestureListener implements GestureDetector.OnGestureListener {


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			if (mScreenWidth == 0)
				return false;
			if (mScrollingVertically)
				return false;
			int x = computeHorizontalScrollOffset();
			// A positive vX (finger moving right) keeps the page at the left edge, and any other
			// vX goes one page further. With offset 1300 and width 1000, a negative vX targets
			// 2000 and a positive one targets 1000.
			int page = (x / mScreenWidth) + (vX > 0 ? 0 : 1);
			int targetX = page * mScreenWidth;
			Log.d(TAG, "Fling, x = " + x + " targetX = " + targetX);
			smoothScrollTo(targetX, 0);
			mLastFlingTimestamp = SystemClock.uptimeMillis();
			return false;
		}
		
		public boolean onDown(MotionEvent e) {
			mLastScrollDelta = 0;
			return false;
		}


		public void onLongPress(MotionEvent e) {
			
		}


		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {		
			mLastScrollDelta = distanceX;
			if (!mScrollingHorizontally && !mScrollingVertically) {

				// Only the first scroll of a gesture sets the axis, and a tie counts as vertical.
				// Both flags stay set until ACTION_UP or ACTION_CANCEL clears them.
				mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
				mScrollingVertically = !mScrollingHorizontally;
	
				Log.d(TAG, "onScroll, flags changed, sv=" + mScrollingVertically);
			}
			return true;
			
		}


		public void onShowPress(MotionEvent e) {
			
		}


		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	void completeScroll(float direction) {
		if (mScreenWidth == 0)
			return;
		int x = computeHorizontalScrollOffset();
		// The direction is onScroll's distanceX, positive as the finger moves left, so a positive
		// one snaps to the next page, and zero or a negative one to the page at the left edge.
		int page = (x / mScreenWidth) + (direction > 0 ? 1 : 0);
		int targetX = page * mScreenWidth;
		Log.d(TAG, "Complete scroll, x = " + x + " targetX = " + targetX);
		smoothScrollTo(targetX, 0);
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null)
			mListener.onScrollChanged(l, t, oldl, oldt);
	}
}
