// Stand-in for the support library's PreferenceFragmentCompat (obfuscated: a() is onCreatePreferences).
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}

	public abstract void a();
}
