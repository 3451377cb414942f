package com.calvira.djsiulakimilakuoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad, and the ad
 * layout stays empty and hidden.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void showAdInLayout(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(android.view.View.GONE);
		}
	}

	public static void onActivityCreated() {
	}
}
