package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * The application class.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AndromoApplication extends AirBopApplication
{
	//-- Member variables ---------------------------------------------------------------------------------
	
	/** The shared instance obtained at startup. */
	private a appLibrary;
	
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
		
		MultiDex.install(this);
	}
	
	/** Application setup. */
	@Override
	public void onCreate()
	{
		//	must call super.onCreate()
		super.onCreate();
		
		appLibrary = a.a;
		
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
		
		com.flurry.android.a.a(flurry_apiVersion);
		
		com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
		flurryConfig.b = false;
		flurryConfig.c = flurry_loggingLevel;
		com.flurry.android.a.a_2.a = new FlurryCallback();
		
		//	configure flurry and initialize a session
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d,
			flurryConfig.e, flurryConfig.f, flurryConfig.g,
			flurryConfig.h, this,
			"YOUR_FLURRY_API_KEY");
		
		//	Advertising
		AdManager.initialize(this);
		
		//	reading the shared instance makes sure it is initialized
		MusicPlaybackPreferences musicPlaybackPreferences = MusicPlaybackPreferences.Holder.INSTANCE;
	}
}
