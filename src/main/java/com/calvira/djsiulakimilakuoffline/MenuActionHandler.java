package com.calvira.djsiulakimilakuoffline;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu items that every screen handles the same way.
 */
public final class MenuActionHandler {
	private MenuActionHandler() {
	}

	/**
	 * Home closes the screen. Returns false for an item that is not handled here.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		// Home finishes the activity, returning to whatever started it rather than building a
		// parent.
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
