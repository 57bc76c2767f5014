package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}
	
	/** The colour of a theme attribute. */
	public static int resolveColor(Context context, int attr)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
	
	/** The resource a theme attribute points at, or 0. */
	public static int resolveResourceId(Context context, int attr)
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}
	
	public static Context createThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}
	
	/** The theme's primary text colour. */
	public static int getTextColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}
	
	/** The colour dimmed by the theme's disabled alpha. */
	public static int getInactiveColor(Context context, int color)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		final float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return ((int)(((color >>> 24) * alpha) + 0.5f) << 24) | (color & 0xffffff);
	}
}
