/*
 * Opens the app-store page named by the Market91896_sublink string resource, picking Amazon,
 * Samsung or Google Play from what MarketUtils reports, and hands openUrl a store URL plus a web
 * fallback.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.widget.Toast;

public class Market91896 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market91896_sublink);
		if (MarketUtils.isAmazonMarket()) {
			String id = MarketUtils.getAmazonAppId(sublink);
			// An empty Amazon id means no link can be built, so a toast replaces the launch.
			if (id.length() > 0) {
				MarketUtils.openUrl(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isSamsungStore()) {
			String url = MarketUtils.getSamsungAppId(context, sublink);
			if (url != null && !url.equals("")) {
				MarketUtils.openUrl(context, url, url);
			}
		} else {
			String fallback_type;
			if (sublink.startsWith("details?")) {
				fallback_type = "http://play.google.com/store/apps/";
			} else if (sublink.startsWith("developer?")) {
				fallback_type = "http://play.google.com/store/apps/";
			} else if (sublink.startsWith("dev?")) {
				fallback_type = "https://play.google.com/store/apps/";
			} else {
				fallback_type = "http://play.google.com/store/";
			}
			MarketUtils.openUrl(context, "market://" + sublink, fallback_type + sublink);
		}
	}
}
