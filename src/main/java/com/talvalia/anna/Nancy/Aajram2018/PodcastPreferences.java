package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;

/**
 * The audio screens' playback preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}
	
	/** The player type; tracks are streamed. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
