// Stand-in for the support library's MenuItemCompat (obfuscated g): b expands and a collapses the item's action view,
// which shows the refresh progress.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
