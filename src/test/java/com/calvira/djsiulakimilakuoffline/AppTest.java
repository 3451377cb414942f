/*
 * Robolectric checks of application setup. The first test reads Glide's decode format for the
 * application and expects PREFER_ARGB_8888. The second binds a CustomCheckboxPreference to a
 * hand-built row and expects the title text, no line limit and a checked box from defaultValue.
 */
package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideStartsWithTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection; if Glide has no such
        // method the test fails with NoSuchMethodException.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    @Test
    public void checkboxPreferenceBindsAMultiLineTitle() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "A title that needs more than one line")
                .addAttribute(android.R.attr.defaultValue, "true")
                .build();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app, attrs);
        // The row carries the framework ids android.R.id.title and android.R.id.checkbox so the
        // view holder can find both views.
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // Starting single-line means the MAX_VALUE check can only pass if binding lifted the
        // limit.
        title.setSingleLine(true);
        CheckBox checkbox = new CheckBox(app);
        checkbox.setId(android.R.id.checkbox);
        row.addView(title);
        row.addView(checkbox);

        preference.onBindViewHolder(new PreferenceViewHolder(row));
        assertEquals("A title that needs more than one line", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // defaultValue true is expected to reach the checkbox during binding.
        assertTrue(checkbox.isChecked());
    }
}
