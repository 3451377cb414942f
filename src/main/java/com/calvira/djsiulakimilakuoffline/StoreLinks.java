package com.calvira.djsiulakimilakuoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to the store this build targets, Google Play.
 */
public final class StoreLinks {
	private StoreLinks() {
	}

	/**
	 * This build targets Google Play, so both store checks are false.
	 */
	public static boolean isAmazonStore() {
		return false;
	}

	public static boolean isOtherStore() {
		return false;
	}

	/**
	 * The app id of a sublink such as {@code details?id=com.example.app&hl=en}, or "" when it
	 * names none.
	 */
	public static String extractAppId(String subLink) {
		// Only a sublink that begins exactly with "details?id=" names an app; any other prefix
		// gives "".
		if (subLink == null || !subLink.startsWith("details?id=")) {
			return "";
		}
		String appId = subLink.substring("details?id=".length());
		int end = appId.indexOf('&');
		// "details?id=com.example.app&hl=en" gives "com.example.app"; with no '&' the rest is
		// returned whole.
		return (end >= 0) ? appId.substring(0, end) : appId;
	}

	/** The web link of a sublink in the store. */
	public static String getStoreLink(Context context, String subLink) {
		return "https://play.google.com/store/apps/" + subLink;
	}

	/**
	 * Opens the link, or the fallback link when no app handles the first.
	 */
	public static void openLink(Context context, String link, String fallbackLink) {
		// startActivity throws ActivityNotFoundException when no app handles the link. The
		// fallback is tried next, and a toast shows if that fails too.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** A chooser for sharing the app's store link as text. */
	public static Intent createShareIntent(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		// Shares the https link, so the recipient can open it in a browser.
		send.putExtra(Intent.EXTRA_TEXT, getStoreLink(context, "details?id=" + context.getPackageName()));
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}
}
