/*
 * Fixes the base activity's hooks for a top-level screen: no parent to go up to, an empty parent
 * list, not a detail screen, the toolbar on, no custom window color, and "Dashboard" for
 * analytics.
 */
package com.talvalia.anna.Nancy.Aajram2018;

/**
 * The base of the dashboard, the application's first screen.
 */
public abstract class DashboardActivity extends AndromoActivity
{
	@Override
	protected boolean isParentReachable()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
