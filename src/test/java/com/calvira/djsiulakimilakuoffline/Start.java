package com.calvira.djsiulakimilakuoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher under Robolectric and prints what its screen shows: the README's
 * start command runs this alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launcher() {
        // setup() runs create through resume and makes the window visible, so the recycler view
        // has laid out its tiles.
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        System.out.println("Screen: " + dashboard.getTitle());
        System.out.println("Action bar: " + (dashboard.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler_view);
        // Counts only the attached child views, not the adapter's items.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            System.out.println("Tile: " + ((TextView) tiles.getChildAt(i)).getText());
        }
    }
}
