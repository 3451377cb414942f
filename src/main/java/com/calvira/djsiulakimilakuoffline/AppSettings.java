package com.calvira.djsiulakimilakuoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the app: the dashboard grid's from resources, the track server's from preferences.
 */
public final class AppSettings {
	/**
	 * Holds only static accessors and is never instantiated.
	 */
	private AppSettings() {
	}

	/** Whether the dashboard keeps its columns near the reference width. */
	public static boolean isColumnWidthFixed(Context context) {
		return context.getResources().getBoolean(R.bool.column_width_fixed);
	}

	/** The grid width, in pixels, at which the default column count gives the wanted columns. */
	public static int getReferenceGridWidth(Context context) {
		return context.getResources().getInteger(R.integer.reference_grid_width);
	}

	/**
	 * The URL that the players' track paths are relative to: the "track_base_url" preference, by
	 * default the resource of that name.
	 */
	public static String getTrackBaseUrl(Context context) {
		// A stored "track_base_url" preference wins. The resource is used only while the key is
		// unset.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("track_base_url", context.getString(R.string.track_base_url));
	}
}
