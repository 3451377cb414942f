/*
 * Replacement for the preference-v7 support library's CheckBoxPreference, which no registry
 * here serves: only what the app calls.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A preference with a title and a check box. The title comes from android:title and the checked
 * state from android:defaultValue.
 */
public class CheckBoxPreference {
    private final CharSequence title;
    private final boolean checked;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.title, android.R.attr.defaultValue }, defStyleAttr, defStyleRes);
        title = a.getText(0);
        // The state stays at android:defaultValue here, while the library's class restores the
        // saved value and toggles it on click.
        checked = a.getBoolean(1, false);
        a.recycle();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    /** Shows the title in android.R.id.title and the state in android.R.id.checkbox. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        Checkable checkbox = (Checkable) holder.findViewById(android.R.id.checkbox);
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }
}
