package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. Only its playback states so far; the player itself is still to be written.
 */
public class AudioService extends android.app.Service
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
