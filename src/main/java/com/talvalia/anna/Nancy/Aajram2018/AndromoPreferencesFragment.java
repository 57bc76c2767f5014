package com.talvalia.anna.Nancy.Aajram2018;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A fragment for presenting application preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	//-- Constructors -----------------------------------------------------------------------------------------------
	
	/** Creates a new AndromoPreferencesFragment instance. */
	public AndromoPreferencesFragment()
	{
	}
	
	//-- PreferenceFragmentCompat overrides -------------------------------------------------------------------------
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
