package com.calvira.djsiulakimilakuoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1599470033_e83a11859d {

	public void runIntent(Context context) {

		// get the sublink
		String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1599470033_e83a11859d_sublink);

		// check store
		if (StoreLinks.isAmazonStore()) { // Amazon
			String appName = StoreLinks.extractAppId(subLink);
			// An empty app id shows a toast instead of opening anything.
			if (appName.length() > 0) {
				String marketLink = "amzn://apps/" + appName;
				String fallbackLink = "http://www.amazon.com/gp/mas/dl/" + appName;

				StoreLinks.openLink(context, marketLink, fallbackLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLinks.isOtherStore()) { // other store
			String link = StoreLinks.getStoreLink(context, subLink);
			// just open the link
			if (link != null && !link.equals("")) {
				StoreLinks.openLink(context, link, link);
			}
		} else { // Google Play
			String marketLink = "market://" + subLink;
			String fallbackLink;
			if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
				fallbackLink = "http://play.google.com/store/apps/" + subLink;
			} else if (subLink.startsWith("dev?")) {
				fallbackLink = "https://play.google.com/store/apps/" + subLink;
			} else {
				fallbackLink = "http://play.google.com/store/" + subLink;
			}
			StoreLinks.openLink(context, marketLink, fallbackLink);
		}


	}
}
