/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) one at a
 * time on an IntentService worker thread, and announces each outcome with a broadcast. Each stage
 * writes its status to SharedPreferences, so the static isExpanding-style helpers can query
 * progress from other components without binding. The loaded or expanded playlist is held in a
 * static field that outlives the service instance; expand and save read their input from it. A
 * cancel intent is caught in onStartCommand on the main thread and flags the loader and expander,
 * which the worker checks after each step.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for loading and expanding audio playlists in the
 * background.  This class runs in its own internal thread.
 */
public class Audio119527_PlaylistManager extends IntentService {

	private static final String EXTRA_PREFIX = "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra";
	private static final String SHARED_PREFS_NAME = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager";

	public static final String ACTION_CANCEL = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_NOT_LOADED = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_LOADED = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.talvalia.anna.Nancy.Aajram2018.Audio119527.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String	EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String	EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Shared across service instances; replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not reset in this class, so later load and expand intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean stopRequested;

	public Audio119527_PlaylistManager() {
		super("Audio119527_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file was read without cancellation or failure and is young enough.
	 * For example, with the default maxAge of 86,400,000 ms and a file saved 30 hours ago, dt is
	 * 108,000,000, so the status is STALE and null is returned. If maxAge is zero or less, the age
	 * check is skipped. If the loader was cancelled or failed without an exception, the status the
	 * caller set is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if(fileStore != null) {
			try {
				// Taken before reading, so time spent loading does not add to the file's age; a
				// negative dt, from a timestamp in the future, counts as stale.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long dt = now - fileStore.timestamp;
					if (maxAge > 0 && (dt < 0 || dt > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if((sp != null) && sp.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error carrying whatever filename was passed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if(fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}


	/**
	 * Uses commit rather than apply, so the stored value is written before this returns and
	 * readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A read or write is left running while the status is SAVING; in any other state it is
		// marked cancelled.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
			// If a playlist file is still being processed, stop it.
			fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			// If we've already started expanding a playlist, stop it.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action, filename, playlistId;
		Playlist playlist;

		if(intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, files older than one day are treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if(stopRequested 
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing was loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean savePlaylist = false;
				// Expansion builds on the playlist from a previous load; with none present it ends
				// with ERROR_EXPANDING and no playlist id.
				final Playlist prevPlaylist = currentPlaylist;
				if(prevPlaylist != null) {
					playlistId = prevPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					savePlaylist = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if(stopRequested) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
					} else if(prevPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Modes and owner are copied so the expanded playlist behaves like
								// the one it replaces.
								expander.expandMode = prevPlaylist.expandMode;
								expander.shuffleMode = prevPlaylist.shuffleMode;
								expander.repeatMode = prevPlaylist.repeatMode;
								expander.ownerClassName = prevPlaylist.ownerClassName;
								// Runs synchronously on the worker thread; a cancel from
								// onStartCommand or onDestroy marks the expander, and that is
								// checked below.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * the worker is still busy with an earlier job. stopSelf then leads to onDestroy, which
	 * cancels again. The cancel intent is still handed to super, so it is queued and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if(intent != null) {
			action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				stopRequested = true;
				if(fileStore != null) {
					// Stop any playlist file operation in progress.
					fileStore.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
				}
				if(expander != null) {
					// Stop any playlist expansion in progress.
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
