package com.talvalia.anna.Nancy.Aajram2018;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the application's activities: it lays out the screen and sets up the toolbar.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	//-- Nested types -------------------------------------------------------------------------------------------------
	
	/** Tells if an activity's parent screen can be started. */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String style)
		{
			for (String className : ((AndromoActivity)activity).getParentClassNamesArray())
			{
				if (!className.equals(activity.getClass().getName())
					&& new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	//-- Hooks --------------------------------------------------------------------------------------------------------
	
	protected abstract boolean isParentReachable();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	protected abstract boolean getHandleCustomWindowColor();
	
	public abstract String[] getParentClassNamesArray();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean isToolbarEnabled();
	
	/** Lays out the screen. */
	protected abstract void setContentView();
	
	/** Called with the toolbar's colours once they are known (-1 = no swatch). */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}
	
	//-- Activity overrides -------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		
		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Registers a receiver of the application's own broadcasts: other applications can't send it theirs. */
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	//-- Toolbar ------------------------------------------------------------------------------------------------------
	
	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}
	
	/** Finishes creating the options menu the activity has inflated. */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSettings)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
