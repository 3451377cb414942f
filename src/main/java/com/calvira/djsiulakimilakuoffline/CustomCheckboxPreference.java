/*
 * Extends the support-library checkbox preference; the four constructors only forward their
 * arguments to the superclass, and the binding override adjusts the title view after the standard
 * binding.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	/**
	 * Makes these preferences use a multi-line title.
	 *
	 * @param holder the view holder
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		// Runs the standard binding first, so the title view is filled in before its single-line
		// setting is changed.
		super.onBindViewHolder(holder);
		TextView titleView = (TextView)holder.findViewById(android.R.id.title);
		// Layouts without a view for android.R.id.title are left as they are.
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}
}
