// Stand-in for Flurry Analytics' FlurryAgent: it records the settings and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	static String versionName;
	static String apiKey;

	private FlurryAgent() {
	}

	public static void setVersionName(String version) {
		versionName = version;
	}

	/** Sets the agent up and starts its session. */
	public static final class Builder {
		private FlurryAgentListener listener;
		private boolean logEnabled = true;
		private int logLevel = 5;

		public Builder withListener(FlurryAgentListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withLogEnabled(boolean logEnabled) {
			this.logEnabled = logEnabled;
			return this;
		}

		public Builder withLogLevel(int logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		public void build(Context context, String key) {
			apiKey = key;
			if (listener != null) {
				listener.onSessionStarted();
			}
		}
	}
}
