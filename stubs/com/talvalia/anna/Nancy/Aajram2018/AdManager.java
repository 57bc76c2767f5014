// Stand-in for the ad network: no ad is ever loaded or shown, and the banner layout stays empty.
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void initialize(Context context) {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}

	public static void update() {
	}
}
