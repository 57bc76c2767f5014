// Stand-in for Flurry Analytics' FlurryAgentListener: told when the agent has started a session.
package com.flurry.android;

public interface FlurryAgentListener {
	void onSessionStarted();
}
