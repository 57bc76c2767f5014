package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

/**
 * The application class.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AndromoApplication extends AirBopApplication
{
	//-- Member variables ---------------------------------------------------------------------------------
	
	/** The leak watcher obtained at startup. */
	private RefWatcher refWatcher;
	
	/** The Resources instance for the application. */
	private static Resources appResources;
	
	/** The Context instance for the application. */
	private static Context appContext;
	
	//-- Constructors -------------------------------------------------------------------------------------
	
	public AndromoApplication()
	{
		super();
	}
	
	//-- Application overrides ----------------------------------------------------------------------------
	
	/** Installs MultiDex support. */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		
		// MultiDex must be installed here, after the base context is attached and before
		// onCreate() runs, so classes from secondary dex files can be loaded.
		MultiDex.install(this);
	}
	
	/** Application setup. */
	@Override
	public void onCreate()
	{
		//	must call super.onCreate()
		super.onCreate();
		
		// Leak watching stays off: the field holds the disabled watcher, so nothing is watched.
		refWatcher = RefWatcher.DISABLED;
		
		//
		appResources = getResources();
		
		//
		appContext = getApplicationContext();
		
		//	reading the shared instance makes sure it is initialized
		AppSettings appSettings = AppSettings.Holder.INSTANCE;
		
		//
		//	Flurry Analytics
		//
		
		int flurry_loggingLevel = 2;
		
		String flurry_apiVersion = "5.0.10";
		
		// Set before build() starts the session, so that session reports this version name.
		FlurryAgent.setVersionName(flurry_apiVersion);
		
		//	configure flurry and initialize a session
		new FlurryAgent.Builder()
			.withLogEnabled(false)
			.withLogLevel(flurry_loggingLevel)
			.withListener(new FlurryCallback())
			.build(this, "YOUR_FLURRY_API_KEY");
		
		//	Advertising
		AdManager.initialize(this);
		
		//	reading the shared instance makes sure it is initialized
		MusicPlaybackPreferences musicPlaybackPreferences = MusicPlaybackPreferences.Holder.INSTANCE;
	}
}
