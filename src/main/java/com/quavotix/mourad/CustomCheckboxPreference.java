package com.quavotix.mourad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	
	public CustomCheckboxPreference(final Context context) {
		super(context);
	}
	
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	/**
	 * Allows the title to wrap onto multiple lines.
	 *
	 * @param holder the {@link PreferenceViewHolder} which contains the View to bind this preference to
	 */
	@Override
	public final void onBindViewHolder(final PreferenceViewHolder holder) {
		// Runs after super has bound the view, so the single-line change below is the setting left
		// on the title.
		super.onBindViewHolder(holder);
		final TextView text = (TextView) holder.findViewById(android.R.id.title);
		// The title view is absent if a custom layout has no android.R.id.title. In that case
		// nothing is changed.
		if (text != null) {
			text.setSingleLine(false);
		}
	}
	
}
