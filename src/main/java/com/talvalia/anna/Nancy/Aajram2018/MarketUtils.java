package com.talvalia.anna.Nancy.Aajram2018;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in a store.
 */
public final class MarketUtils
{
	private MarketUtils()
	{
	}
	
	/** Amazon's store is not the one this build is made for. */
	public static boolean isAmazonMarket()
	{
		return false;
	}
	
	/** Samsung's store is not the one this build is made for. */
	public static boolean isSamsungStore()
	{
		return false;
	}
	
	/** The package name in a sub-link such as "details?id=...", or "" when it names none. */
	public static String getAmazonAppId(String sublink)
	{
		final int start = sublink.indexOf("id=");
		if (start == -1)
		{
			return "";
		}
		final int end = sublink.indexOf('&', start);
		return end == -1 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
	}
	
	/** Samsung's store link for the app in the sub-link, or null when it names none. */
	public static String getSamsungAppId(Context context, String sublink)
	{
		final String id = getAmazonAppId(sublink);
		return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
	}
	
	/** Opens the first URL, or the second where nothing handles the first. */
	public static void openUrl(Context context, String url, String fallbackUrl)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e)
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
