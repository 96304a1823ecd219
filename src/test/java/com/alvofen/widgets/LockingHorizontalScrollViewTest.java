/*
 * Robolectric tests of LockingHorizontalScrollView paging over a WideLinearLayout strip of three
 * 100 px children, shown in a 480 by 300 px content view. setUp builds the view, and show lays it
 * out. The tests then drive it with synthetic touches from send, drag and slowDrag, or with direct
 * scroll calls. idle runs after each of these so that animated scrolls finish before getScrollX is
 * checked. Each page is 480 px wide, so page n sits at scroll x 480 times n.
 */
package com.alvofen.widgets;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockingHorizontalScrollViewTest {

	private Activity mActivity;
	private LockingHorizontalScrollView mView;
	private WideLinearLayout mStrip;
	/**
	 * Event clock shared by all synthetic events; send adds 10 ms per event, so points of one
	 * gesture are 10 ms apart.
	 */
	private long mTime = 0;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new LockingHorizontalScrollView(mActivity);
		mStrip = new WideLinearLayout(mActivity);
		for (int i = 0; i < 3; i++)
			mStrip.addView(new View(mActivity), new LinearLayout.LayoutParams(100, 300));
		mView.addView(mStrip);
	}

	private void show() {
		// This first layout at 480 px gives the view its page width; before it the width is still
		// unknown.
		mActivity.setContentView(mView, new ViewGroup.LayoutParams(480, 300));
		idle();
	}

	/* Robolectric draws no frames, so each 10 ms frame's computeScroll() is called here. */
	private void idle() {
		// A hundred 10 ms frames give one simulated second for a scroll to run to its end.
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			mView.computeScroll();
		}
	}

	private void send(int action, float x, float y) {
		mTime += 10;
		mView.dispatchTouchEvent(MotionEvent.obtain(0, mTime, action, x, y, 0));
	}

	/* A gesture through the points (x, y, x, y...), 10 ms apart, released at the last one. */
	private void drag(float... xy) {
		send(ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			send(ACTION_MOVE, xy[i], xy[i + 1]);
		send(ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		idle();
	}

	/* A drag from x to toX that stops before its release, so that it is no fling. */
	private void slowDrag(float x, float toX) {
		send(ACTION_DOWN, x, 100);
		send(ACTION_MOVE, toX, 100);
		// The 500 ms pause before repeating the MOVE at the same point lets the finger's velocity
		// fall, so the release is no fling.
		mTime += 500;
		send(ACTION_MOVE, toX, 100);
		send(ACTION_UP, toX, 100);
		idle();
	}

	private void assertSnap(float direction, int expectedX) {
		// 700 lies between page 1 at 480 and page 2 at 960, so the page reached shows which way
		// the direction argument snapped.
		mView.scrollTo(700, 0);
		mView.completeScroll(direction);
		idle();
		assertEquals(expectedX, mView.getScrollX());
	}

	@Test
	public void pagesAreOneViewWide() {
		show();
		for (int i = 0; i < 3; i++)
			assertEquals(480, mStrip.getChildAt(i).getWidth());
		// Three pages of 480 px make 1440.
		assertEquals(1440, mStrip.getWidth());
	}

	@Test
	public void setPositionWaitsForLayoutThenMovesAtOnce() {
		// Set before any layout: the move must wait until show, then land on 960.
		mView.setPosition(2);
		show();
		assertEquals(960, mView.getScrollX());
		assertEquals(2, mView.getPosition());
		mView.setPosition(1);
		assertEquals(480, mView.getScrollX());
		assertEquals(1, mView.getPosition());
	}

	@Test
	public void scrollRightAndLeftStepOnePage() {
		show();
		mView.scrollRight();
		idle();
		assertEquals(480, mView.getScrollX());
		mView.scrollRight();
		idle();
		mView.scrollLeft();
		idle();
		assertEquals(480, mView.getScrollX());
	}

	@Test
	public void flingSnapsToNextPageOrBack() {
		show();
		mView.setPosition(1);
		// From page 1, a fling left at 50 px per 10 ms goes forward to page 2, and the mirror
		// fling returns to page 1.
		drag(300, 100, 250, 100, 200, 100, 150, 100);
		assertEquals(960, mView.getScrollX());
		drag(150, 100, 200, 100, 250, 100, 300, 100);
		assertEquals(480, mView.getScrollX());
	}

	@Test
	public void verticalGestureIsLeftToChildren() {
		mStrip.getChildAt(0).setClickable(true);
		show();
		send(ACTION_DOWN, 300, 100);
		// 20 px across against 100 px down counts as vertical, so a later intercept query is
		// refused and nothing scrolls.
		send(ACTION_MOVE, 280, 200);
		assertFalse(mView.onInterceptTouchEvent(MotionEvent.obtain(0, mTime, ACTION_MOVE, 50, 200, 0)));
		assertEquals(0, mView.getScrollX());
		send(ACTION_UP, 280, 200);
		// After the vertical gesture ends, a horizontal drag still pages, so that lock did not
		// outlast its gesture.
		drag(300, 100, 200, 100, 100, 100);
		assertEquals(480, mView.getScrollX());
	}

	@Test
	public void listenerHearsScrollChanges() {
		int[] last = new int[1];
		mView.setOnScrollChangedListener((l, t, oldl, oldt) -> last[0] = l);
		show();
		mView.scrollRight();
		idle();
		assertEquals(480, last[0]);
	}

	@Test
	public void widthIsTakenFromTheFirstMeasureOnly() {
		assertEquals(0, mView.getPosition());
		show();
		// Shrinking the view to 300 px leaves the pages at 480, because the width is kept from the
		// first measure.
		mView.getLayoutParams().width = 300;
		mView.requestLayout();
		idle();
		assertEquals(300, mView.getWidth());
		assertEquals(480, mStrip.getChildAt(0).getWidth());
	}

	@Test
	public void snapsFollowTheRuleOnceTheWidthIsKnownAndNotFlingWhenVertical() {
		// The width is still unknown: neither snap may divide by it.
		mView.completeScroll(1);
		drag(300, 100, 200, 100, 100, 100);
		show();
		assertSnap(1, 960);
		assertSnap(0, 480);
		mView.setPosition(1);
		// A purely downward drag from page 1 leaves the scroll at 480, so vertical motion never
		// flings a page.
		drag(300, 100, 300, 150, 300, 200, 300, 250);
		assertEquals(480, mView.getScrollX());
	}

	@Test
	public void releaseSnapsThroughCompleteScrollOrToTheNearestPageAtEdges() {
		show();
		mView.setPosition(1);
		// A slow drag goes the way the finger last moved: right to page 0, then left to page 1.
		slowDrag(200, 300);
		assertEquals(0, mView.getScrollX());
		slowDrag(300, 200);
		assertEquals(480, mView.getScrollX());
		// A tap stays, whatever the gesture before it.
		drag(300, 100);
		assertEquals(480, mView.getScrollX());
		mView.setInsensitiveEdges(true);
		// Each row gives the touch x, the starting scroll x and the expected scroll x. With
		// insensitive edges, taps at 470 or 10 settle on the nearest page: 700 is 220 px from 480
		// and 260 px from 960, while 800 is 160 px from 960.
		for (int[] c : new int[][] { { 470, 700, 480 }, { 10, 700, 480 }, { 10, 800, 960 } }) {
			mView.scrollTo(c[1], 0);
			drag(c[0], 100);
			assertEquals(c[2], mView.getScrollX());
		}
	}

	@Test
	public void axisLockHoldsUntilUpOrCancel() {
		show();
		send(ACTION_DOWN, 300, 100);
		send(ACTION_MOVE, 250, 100);
		send(ACTION_MOVE, 250, 300);
		// The 50 px horizontal move locks the horizontal axis, and the later 200 px vertical move
		// does not switch it.
		assertTrue(mView.mScrollingHorizontally && !mView.mScrollingVertically);
		// UP here and CANCEL below must each clear both axis flags.
		send(ACTION_UP, 250, 300);
		assertFalse(mView.mScrollingHorizontally || mView.mScrollingVertically);
		send(ACTION_DOWN, 300, 100);
		send(ACTION_MOVE, 300, 200);
		assertTrue(mView.mScrollingVertically);
		send(ACTION_CANCEL, 300, 200);
		assertFalse(mView.mScrollingHorizontally || mView.mScrollingVertically);
	}

	@Test
	public void childrenCanNeitherScrollItByFocusNorStopItIntercepting() {
		View page = mStrip.getChildAt(2);
		page.setFocusable(true);
		page.setClickable(true);
		show();
		page.requestFocus();
		idle();
		// Giving page 2 focus must not scroll the view to reveal it.
		assertEquals(0, mView.getScrollX());
		mView.setPosition(2);
		send(ACTION_DOWN, 300, 100);
		// The page asks the strip to disallow intercepting, yet moving the finger right must still
		// scroll the view back from 960.
		page.getParent().requestDisallowInterceptTouchEvent(true);
		send(ACTION_MOVE, 350, 100);
		send(ACTION_MOVE, 400, 100);
		assertTrue(mView.getScrollX() < 960);
	}
}
