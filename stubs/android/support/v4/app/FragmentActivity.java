// Stand-in for the support library's FragmentActivity: the platform Activity plus the custom
// non-configuration instance that the screens hand over across a restart.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}
}
