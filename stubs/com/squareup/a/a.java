// Stand-in for Square's obfuscated leak watcher (a.a is its shared, disabled instance): it watches nothing.
package com.squareup.a;

public final class a {
	public static final a a = new a();

	private a() {
	}
}
