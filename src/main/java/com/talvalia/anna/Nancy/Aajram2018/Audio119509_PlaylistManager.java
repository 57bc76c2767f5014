package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio119509_PlaylistManager extends IntentService
{
	//-- Member variables ---------------------------------------------------------------------------------
	
	/** The playlist. */
	private static Playlist currentPlaylist;
	
	/** A reference to the playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** A reference to the playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Indicates if an update should be stopped. */
	private volatile boolean cancelled;
	
	/** Indicates the status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//-- Constructor --------------------------------------------------------------------------------------
	
	/** Default constructor. */
	public Audio119509_PlaylistManager()
	{
		// This name is given to the IntentService worker thread.
		super("Audio119509_PlaylistManager");
	}
	
	//-- Public and package static methods ----------------------------------------------------------------
	
	/** Gets the playlist. */
	static Playlist getPlaylist()
	{
		// Static, so one playlist is shared by every instance in the process and outlives a
		// destroyed service.
		return (currentPlaylist);
	}
	
	/**
	 * Gets the status enumeration based on the status text saved in the shared preferences.
	 * Returns <code>PlaylistStatus.UNKNOWN</code> if the status cannot be determined from the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This file name must match the one in setStatus(). Status is persisted so other
		// components can read it.
		SharedPreferences preferences = c.getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			// Only the key's presence is checked. The stored text must be a PlaylistStatus name
			// for valueOf() to accept it.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return (result);
	}
	
	/**
	 * Determines whether the playlist manager is actively expanding an existing playlist. */
	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the playlist manager is actively loading an existing playlist. */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving(), since an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the playlist manager is actively saving an existing playlist. */
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Sets the playlist. */
	static void setPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	//-- IntentService overrides --------------------------------------------------------------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/** Called when the service is no longer in use and is being destroyed. */
	@Override
	public void onDestroy()
	{
		//	tell the file loader to stop working
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// A running save is never stopped on destroy. Otherwise only a loader that is still
			// reading or writing is told to stop.
			if (loader.isReading() || loader.isWriting())
			{
				// Cancellation is signalled through the loader's state field, not by interrupting
				// the thread.
				loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
		}
		
		//	tell the playlist expander to stop expanding
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		//	must call super.onDestroy()
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no action, so there is nothing to do.
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			//	indicate that we are loading the playlist
			setStatus(PlaylistStatus.LOADING);
			
			//	load the playlist
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 h = 86,400,000 ms. A non-positive value never goes stale, as checked
			// in loadPlaylist().
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			//	cannot load a playlist from a null or empty filename
			if (filename != null && !"".equals(filename))
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A CANCEL handled in onStartCommand() on the main thread can set any of these
				// flags mid-load. Any loaded playlist is then discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					//	do not proceed; we are cancelling the loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					//	broadcast that the loading of the playlist failed
					broadcastError(filename, null);
				}
				else
				{
					// A null playlist means loadPlaylist() already set NOT_FOUND, STALE or
					// ERROR_LOADING, and that status goes out in the broadcast.
					if (playlist != null)
					{
						//	store the playlist
						setPlaylist(playlist);
						
						//	broadcast that the playlist has been loaded
						broadcastPlaylistLoaded(filename);
					}
					else
					{
						//	broadcast that the loading of the playlist failed
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else
			{
				//	broadcast that the loading of the playlist failed
				setStatus(PlaylistStatus.ERROR_LOADING);
				// The filename may be null here, in which case the broadcast carries no filename
				// extra.
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			//	indicate that we are expanding the playlist
			setStatus(PlaylistStatus.EXPANDING);
			
			//	expand the playlist
			final Playlist existingPlaylist = getPlaylist();
			
			if (existingPlaylist != null)
			{
				// Captured up front so every error broadcast names the playlist being expanded.
				final String updateId = existingPlaylist.id;
				// All four array ids must be supplied, because 0 is not a valid resource id for
				// getStringArray().
				int filesXmlResId = intent.getIntExtra(EXTRA_FILES_XML_RES_ID, 0);
				int titlesXmlResId = intent.getIntExtra(EXTRA_TITLES_XML_RES_ID, 0);
				int descriptionsXmlResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_XML_RES_ID, 0);
				int trackTypesXmlResId = intent.getIntExtra(EXTRA_TRACK_TYPES_XML_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist() rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				boolean expanded = false;
				Playlist playlist = null;
				
				//	are we cancelling?
				if (cancelled)
				{
					// When CANCEL arrived before expansion starts, no expander is built for this
					// request.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					expanded = false;
				}
				else
				{
					//	get the source strings xml
					if (existingPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// Stored in the field before expand() runs, so onStartCommand() and
							// onDestroy() can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesXmlResId);
								String[] titles = r.getStringArray(titlesXmlResId);
								String[] descriptions = r.getStringArray(descriptionsXmlResId);
								String[] trackTypes = r.getStringArray(trackTypesXmlResId);
								
								expander.expandMode = existingPlaylist.expandMode;
								expander.shuffleMode = existingPlaylist.shuffleMode;
								expander.repeatMode = existingPlaylist.repeatMode;
								expander.ownerClassName = existingPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								
								expanded = (playlist != null);
							}
						}
					}
				}
				
				//	are we cancelling?
				if (expander != null && expander.isCancelled())
				{
					//	do not proceed; we are cancelling the expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, updateId);
				}
				else
				{
					if (expanded)
					{
						// If a save follows, the status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcastPlaylistExpanded() also replaces the shared playlist.
						if (playlist != null)
						{
							//	store the playlist and broadcast that it has been expanded
							broadcastPlaylistExpanded(playlist);
						}
						
						//	should we save after expanding?
						if (saveAfterExpanding)
						{
							//	yes, save the playlist
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						//	broadcast that the expanding of the playlist failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, updateId);
					}
				}
			}
			else
			{
				//	broadcast that the expanding of the playlist failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			//	indicate that we are saving the playlist
			setStatus(PlaylistStatus.SAVING);
			
			//	save the playlist
			savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			//	cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * Handles CANCEL intents as soon as they arrive, then passes every intent on to the IntentService queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//  Handle CANCEL intents immediately
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand() runs on the main thread, so CANCEL takes effect while a request is
			// still running on the worker, rather than waiting in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				//  Indicate that we are cancelling the current request
				cancelled = true;
				
				//	tell the file loader to stop working
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
				
				//	tell the playlist expander to stop working
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Any queued requests are not processed separately here. The CANCEL intent itself
				// is still queued below and ignored by onHandleIntent().
				stopSelf();
			}
		}
		
		// Every intent, including CANCEL, is passed to the IntentService queue.
		return (super.onStartCommand(intent, flags, startId));
	}
	
	//-- Private methods ----------------------------------------------------------------------------------
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		//  Save the new playlist status in the shared preferences
		SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an exception. Each of these leaves its own
	 * status, except cancel and failure, which keep LOADING.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillisecs)
	{
		Playlist result = null;

		//  Load the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's duration does not count toward
				// the age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				//  Load the playlist
				loader.load(this, url);
				
				//  Is the loaded playlist valid?
				if (loader.isCancelled() || loader.hasFailed())
				{
					//  No, it is not valid
				}
				else
				{
					//  Is it still good? A non-positive maximum age never expires
					long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// For example, with a max of 86,400,000 and a timestamp 25 h old, the age is
					// 90,000,000, so STALE. A future timestamp gives a negative age, which is also
					// stale.
					boolean isStale = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
					if (isStale)
					{
						//  No, it is stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						//  Yes, use it
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// This must be caught before IOException, of which it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (result);
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Every path except a successful save ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			//	attempt to save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// The loader field now holds the saving loader. With status SAVING,
					// onDestroy() leaves it running.
					loader.save(this, filename);
					
					//  Playlist saved, broadcast a message that the playlist is saved
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		//	could not save
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		//	broadcast that the playlist was not saved
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLISTSAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		//  Broadcast the result
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLISTNOTLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status loadPlaylist() left behind.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		//  Broadcast the result
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLISTLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		//  Broadcast the result
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLISTEXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only together with this broadcast.
			setPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			//  Broadcast the result
			sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastError(String filename, String updateId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when non-null, so receivers must handle their
		// absence.
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (updateId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updateId);
		}
		
		//  Broadcast the result
		sendBroadcast(broadcastIntent);
	}
	
	//-- PlaylistManager Callbacks ------------------------------------------------------------------------
	
	/** Provides an intent action that allows for the loading of a playlist. */
	public static final String ACTION_LOAD = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.LOAD";
	
	/** Provides an intent action that allows for the expanding of a playlist. */
	public static final String ACTION_EXPAND = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.EXPAND";
	
	/** Provides an intent action that allows for the saving of a playlist. */
	public static final String ACTION_SAVE = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.SAVE";
	
	/** Provides an intent action that allows for the cancelling of a playlist update. */
	public static final String ACTION_CANCEL = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.action.CANCEL";
	
	/** The broadcast action that communicates that the playlist loaded successfully. */
	public static final String BROADCAST_PLAYLISTLOADED = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** The broadcast action that communicates that the playlist could not be loaded. */
	public static final String BROADCAST_PLAYLISTNOTLOADED = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** The broadcast action that communicates that the playlist expanded successfully. */
	public static final String BROADCAST_PLAYLISTEXPANDED = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** The broadcast action that communicates that the playlist saved successfully. */
	public static final String BROADCAST_PLAYLISTSAVED = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** The broadcast action that communicates that an operation failed or was cancelled. */
	public static final String BROADCAST_ERROR = "com.talvalia.anna.Nancy.Aajram2018.Audio119509.PlaylistManager.broadcast.ERROR";
	
	/** The playlist filename key for the IntentService extras bundle. */
	private static final String EXTRA_FILENAME = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME";
	
	/** The playlist max age in milliseconds key for the IntentService extras bundle. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** The playlist status enumeration key for the IntentService extras bundle. */
	private static final String EXTRA_STATUS = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS";
	
	/** The updateId key for the IntentService extras bundle. */
	private static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The savePlaylistAfterExpand key for the IntentService extras bundle. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The filesXmlResId key for the IntentService extras bundle. */
	private static final String EXTRA_FILES_XML_RES_ID = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID";
	
	/** The titlesXmlResId key for the IntentService extras bundle. */
	private static final String EXTRA_TITLES_XML_RES_ID = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The descriptionsXmlResId key for the IntentService extras bundle. */
	private static final String EXTRA_DESCRIPTIONS_XML_RES_ID = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The trackTypesXmlResId key for the IntentService extras bundle. */
	private static final String EXTRA_TRACK_TYPES_XML_RES_ID = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
