package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;

/**
 * The colour theme of the application's screens.
 */
public final class ThemeColors
{
	private ThemeColors()
	{
	}
	
	/** The application's theme. */
	public static int getDefault(Context context)
	{
		return context.getApplicationInfo().theme;
	}
	
	/** The name the themed application is shown under. */
	public static String getLabel(Context context, int themeId)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
