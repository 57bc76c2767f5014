package com.talvalia.anna.Nancy.Aajram2018;

/**
 * The application's shared settings instance.
 */
public final class AppSettings
{
	private AppSettings()
	{
	}
	
	/** Creates the shared instance when it is first read. */
	public static final class Holder
	{
		public static final AppSettings INSTANCE = new AppSettings();
	}
}
