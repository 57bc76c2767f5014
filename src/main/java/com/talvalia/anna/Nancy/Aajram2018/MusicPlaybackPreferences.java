package com.talvalia.anna.Nancy.Aajram2018;

/**
 * The application's shared music playback preferences instance.
 */
public final class MusicPlaybackPreferences
{
	private MusicPlaybackPreferences()
	{
	}
	
	/** Creates the shared instance when it is first read. */
	public static final class Holder
	{
		public static final MusicPlaybackPreferences INSTANCE = new MusicPlaybackPreferences();
	}
}
