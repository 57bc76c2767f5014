// Stand-in for the app's Flurry Analytics listener: the stand-in agent starts no session worth acting on.
package com.talvalia.anna.Nancy.Aajram2018;

import com.flurry.android.FlurryAgentListener;

public class FlurryCallback implements FlurryAgentListener {
	@Override
	public void onSessionStarted() {
	}
}
