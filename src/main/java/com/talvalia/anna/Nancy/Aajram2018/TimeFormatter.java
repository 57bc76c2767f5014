package com.talvalia.anna.Nancy.Aajram2018;

/**
 * Formats a track time.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}
	
	/** Formats milliseconds as "m:ss". */
	public static String format(int millis)
	{
		final int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
