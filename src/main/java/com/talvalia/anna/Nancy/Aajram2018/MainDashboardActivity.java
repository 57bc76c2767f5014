/*
 * Builds a plain list of R.array.dashboard_titles and, on a tap, looks up the same position in
 * R.array.dashboard_classes, so both arrays must list the screens in the same order.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the application's screens by title and starts the one picked.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}
	
	@Override
	protected void setContentView()
	{
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final String className = getResources().getStringArray(R.array.dashboard_classes)[position];
		// The Market91896 entry is not started as an activity but runs its own intent through
		// runIntent; every other name is launched as an activity of this app's package.
		if (className.equals(Market91896.class.getName()))
		{
			new Market91896().runIntent(this);
		}
		else
		{
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
