// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment that has its preferences made on creation.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always null rootKey; the library reads it from the arguments.
		onCreatePreferences(savedInstanceState, null);
	}

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
