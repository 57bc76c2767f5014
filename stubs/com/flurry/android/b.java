// Stand-in for Flurry Analytics' agent listener (obfuscated FlurryAgentListener): a() is onSessionStarted.
package com.flurry.android;

public interface b {
	void a();
}
