/*
 * Checks that ColumnGridLayoutManager changes its span count to fit the RecyclerView width in
 * portrait, and keeps the starting count in landscape. Each case lays out a fresh activity whose
 * RecyclerView has a fixed pixel width.
 */
package com.quavotix.mourad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Lays out a RecyclerView of the given width with a manager that starts at 3 columns.
	 */
	private static int spanCountAt(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(manager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 500));
		activity.setContentView(frame);
		// Idling the looper runs the pending layout pass that sets the span count.
		TestServices.idle();
		return manager.getSpanCount();
	}

	// 360dp at xxhdpi: a screen 1080 px wide, so 3 columns are 360 px each.
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
	@Test
	public void portraitColumnsComeClosestToTheStartingColumnWidth() {
		// Column widths at 1000 px: 3 give 333 (27 from 360), while 2 give 500 and 4 give 250.
		assertEquals(3, spanCountAt(1000));
		// At 1500 px, 4 columns give 375 (15 from 360), closer than 5 at 300 or 3 at 500.
		assertEquals(4, spanCountAt(1500));
		// At 500 px, 2 columns give 250 (110 from 360), closer than 1 column at 500 (140 from
		// 360).
		assertEquals(2, spanCountAt(500));
	}

	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	@Test
	public void landscapeKeepsTheStartingCount() {
		// A width of 1500 px would give 4 columns in portrait, but landscape keeps 3.
		assertEquals(3, spanCountAt(1500));
	}
}
