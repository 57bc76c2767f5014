package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.AdapterView;

/**
 * A DashboardActivity that handles item clicks from an AdapterView.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener
{
	//-- Constructors -----------------------------------------------------------------------------------------
	
	/** Creates a new ActionBarListDashboardActivity instance. */
	public ActionBarListDashboardActivity()
	{
	}
}
