/*
 * Tests for the launcher activity's tiles, share menu item and two helper views. Three tiles
 * appear in a grid: the middle one opens a player, and the last one opens the store link, or its
 * web page when no app handles market links. The share item wraps an https store link in a
 * chooser. ColumnGridLayoutManager's span count follows the view's width, and
 * DetachingRecyclerView drops its adapter when it is removed from its parent.
 */
package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

/**
 * The launcher screen as Robolectric starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static final String STORE_SUBLINK = "details?id=com.calvira.djsiulakimilakuoffline";

    /**
     * Built in a field initializer, so each test gets a fresh, fully set-up dashboard.
     */
    private final MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();

    private RecyclerView tiles() {
        return (RecyclerView) dashboard.findViewById(R.id.recycler_view);
    }

    private String nextStartedLink() {
        // Each call takes the next started activity off the queue, so two clicks give two separate
        // links.
        return shadowOf(dashboard).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsATileForEachActivityInAGrid() {
        RecyclerView tiles = tiles();
        assertTrue(tiles instanceof DetachingRecyclerView);
        assertTrue(tiles.getLayoutManager() instanceof ColumnGridLayoutManager);
        // Three tiles: "Music" first, the player in the middle and "Google Play" last.
        assertEquals(3, tiles.getChildCount());
        assertEquals("Music", ((TextView) tiles.getChildAt(0)).getText());
        assertEquals("Google Play", ((TextView) tiles.getChildAt(2)).getText());
        assertTrue(dashboard.getSupportActionBar().isShowing());
    }

    @Test
    public void playerTileOpensThePlayer() {
        tiles().getChildAt(1).performClick();
        assertEquals(Audioplayer_1599470033_814f4d5f80.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeTileOpensTheStoreOrElseItsWebPage() {
        tiles().getChildAt(2).performClick();
        // Activity checks are off by default, so the market link starts even though nothing
        // handles it.
        assertEquals("market://" + STORE_SUBLINK, nextStartedLink());

        // With no app for market:// links, the web link opens.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        // Only the http web intent gets a resolving activity below, so with checks on the market
        // intent finds none.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        String web = "http://play.google.com/store/apps/" + STORE_SUBLINK;
        // Registered for this exact action and URI, so the activity's fallback intent must match
        // it.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        tiles().getChildAt(2).performClick();
        assertEquals(web, nextStartedLink());
    }

    @Test
    public void shareItemOffersTheStoreLink() {
        shadowOf(dashboard).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared link uses https, while the store tile's fallback uses http.
        assertEquals("https://play.google.com/store/apps/" + STORE_SUBLINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fixedColumnWidthSetsTheSpanCount() {
        // The reference grid is 1080 px at 2 columns: columns near 540 px are wanted.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(dashboard, 2);
        RecyclerView view = new RecyclerView(dashboard);
        view.setLayoutManager(layout);
        // The manager reads the view through this reference, so it is set directly for a view
        // built here.
        layout.recyclerRef = new WeakReference<>(view);

        // A view not laid out yet keeps the default until its layout.
        assertEquals(2, layout.computeSpanCount(2));
        // 2200 px is about 4.07 columns of 540 px, and the count becomes 4.
        view.layout(0, 0, 2200, 100);
        // The manager picks up the new width on the global layout event, which no real layout pass
        // fires here.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, layout.getSpanCount());
        // Attached again, the grid keeps its count.
        layout.onAttachedToWindow(view);
        assertEquals(4, layout.getSpanCount());

        // With the width still 2200 px, computing again gives 4.
        assertEquals(4, layout.computeSpanCount(2));
        view.layout(0, 0, 1000, 100);
        // At 1000 px, close to the 1080 px reference, the count falls back to 2.
        assertEquals(2, layout.computeSpanCount(2));
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        // The content frame is attached to the activity's window, so adding a view attaches it and
        // removing it detaches it.
        FrameLayout parent = (FrameLayout) dashboard.findViewById(android.R.id.content);
        DetachingRecyclerView view = new DetachingRecyclerView(dashboard);
        view.setLayoutManager(new GridLayoutManager(dashboard, 2));
        // Shares the dashboard's adapter, so the check shows detach clearing the reference, not a
        // fresh view lacking one.
        view.setAdapter(tiles().getAdapter());
        parent.addView(view);
        parent.removeView(view);
        assertNull(view.getAdapter());
    }
}
