/*
 * Checks that binding CustomCheckboxPreference to a hand-built row lifts the single-line limit on
 * the title, keeps the title text, and carries the checked state into the box, with Robolectric
 * supplying the Android context.
 */
package com.quavotix.mourad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void theBoundTitleWrapsAndTheBoxShowsTheCheckedState() {
		Application app = RuntimeEnvironment.getApplication();
		LinearLayout view = new LinearLayout(app);
		TextView title = new TextView(app);
		// The ids android.R.id.title and android.R.id.checkbox are where preference binding looks
		// for its views; the title starts single-line, so a max-lines value of Integer.MAX_VALUE
		// afterwards can only come from onBindViewHolder.
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		CheckBox checkBox = new CheckBox(app);
		checkBox.setId(android.R.id.checkbox);
		view.addView(title);
		view.addView(checkBox);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
		preference.setTitle("A title long enough to need a second line on a narrow screen");
		preference.setChecked(true);

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
		assertTrue(checkBox.isChecked());
	}
}
