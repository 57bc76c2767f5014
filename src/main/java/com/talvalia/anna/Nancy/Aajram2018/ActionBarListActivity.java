package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.AdapterView;

/**
 * An Activity that extends AndromoActivity and handles item clicks from an AdapterView.
 */
public abstract class ActionBarListActivity extends AndromoActivity
	implements AdapterView.OnItemClickListener
{
	//-- Constructors -----------------------------------------------------------------------------------------
	
	/** Creates a new ActionBarListActivity instance. */
	public ActionBarListActivity()
	{
	}
}
