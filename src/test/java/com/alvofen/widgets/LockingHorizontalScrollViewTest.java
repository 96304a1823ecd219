package com.alvofen.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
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
		mActivity.setContentView(mView, new ViewGroup.LayoutParams(480, 300));
		idle(100);
	}

	private void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void pagesAreOneViewWide() {
		show();
		for (int i = 0; i < 3; i++)
			assertEquals(480, mStrip.getChildAt(i).getWidth());
		assertEquals(1440, mStrip.getWidth());
	}
}
