// Stand-in for Flurry Analytics' agent (obfuscated FlurryAgent): it records the settings and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class a {
	static String versionName;
	static String apiKey;

	private a() {
	}

	/** setVersionName */
	public static void a(String version) {
		versionName = version;
	}

	/** init: listener, log enabled, log level, session timeout, crash reporting, pulse, performance, opt-out, context, key */
	public static void a(b listener, boolean logEnabled, int logLevel, long sessionMillis, boolean crashReports,
		boolean pulse, int performance, boolean optOut, Context context, String key) {
		apiKey = key;
		if (listener != null) {
			listener.a();
		}
	}

	/** The agent's builder (FlurryAgent.Builder). */
	public static final class a_2 {
		public static b a;
		public boolean b = true;
		public int c = 5;
		public long d = 10000;
		public boolean e = true;
		public boolean f = false;
		public int g = 0;
		public boolean h = false;
	}
}
