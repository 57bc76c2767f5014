// Stand-in for the app's Flurry Analytics listener: the stand-in agent starts no session worth acting on.
package com.talvalia.anna.Nancy.Aajram2018;

public class FlurryCallback implements com.flurry.android.b {
	@Override
	public void a() {
	}
}
