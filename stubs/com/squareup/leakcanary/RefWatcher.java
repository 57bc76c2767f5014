// Stand-in for Square's LeakCanary RefWatcher (DISABLED is its shared, disabled instance): it watches nothing.
package com.squareup.leakcanary;

public final class RefWatcher {
	public static final RefWatcher DISABLED = new RefWatcher();

	private RefWatcher() {
	}
}
