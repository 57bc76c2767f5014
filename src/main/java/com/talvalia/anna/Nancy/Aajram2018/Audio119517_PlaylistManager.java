/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and rejects it when it is older than a maximum age. EXPAND builds a new playlist from four
 * string-array resources, using the modes of the current playlist. SAVE writes the current
 * playlist to a file. The current playlist sits in a static field that other classes reach through
 * getPlaylist and setPlaylist, and each step stores its status in shared preferences, so the
 * static status checks work from any ContextWrapper, while results go out as broadcasts. A CANCEL
 * intent is acted on in onStartCommand, which flags the running loader or expander.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119517_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist is kept after this service instance stops; LOAD and EXPAND put their
	 * result here only on success.
	 */
	private static Playlist playlist;
	/**
	 * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
	 * onDestroy; the static checks read the preferences copy instead.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; nothing in this class
	 * resets it, so after a CANCEL every later LOAD or EXPAND on this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the loader CANCELLED from the main
	 * thread while it reads or writes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio119517_PlaylistManager() {
		super("Audio119517_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return Audio119517_PlaylistManager.playlist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * report true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file's
	 * timestamp is within the age limit; otherwise returns null, leaving status STALE, NOT_FOUND,
	 * ERROR_LOADING, or the caller's LOADING when the loader was cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist result = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count toward the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = timeNow - loader.timestamp;
					// A max age of 0 or less turns the check off. With one day (86,400,000 ms), a
					// file stamped 90,000,000 ms ago is STALE, and so is one stamped 5 ms in the
					// future (fileAge -5).
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						// playlist file too old or dated in the future
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads what setStatus stored, so it needs no running service; returns UNKNOWN when nothing is
	 * stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper serviceContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = serviceContext.getSharedPreferences(
			"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS")) {
			// get status from preferences
			result = PlaylistStatus.valueOf(prefs.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()
			));
		}
		return result;
	}

	static void setPlaylist(Playlist playlist) {
		Audio119517_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Writes through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the file name; a null
	 * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			// Set here as well because EXPAND calls this with status EXPANDED, and onDestroy only
			// lets the loader finish while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
			this.loader = loader;
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, fileName);
					// Raise playlist saved event
					setStatus(PlaylistStatus.SAVED);
					// Status is committed before this broadcast, so a receiver that calls
					// getStatus already sees SAVED.
					Intent intent = new Intent();
					intent.setAction(
						"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
						fileName
					);
					sendBroadcast(intent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the static checks see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// store status to preferences
		SharedPreferences prefs = this.getSharedPreferences(
			"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"STATUS",
					status.name()
				);
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first; the file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (fileName != null) {
			intent.putExtra(
				"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
				fileName
			);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (
			intent != null &&
			"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// cancel unfinished loading and expanding
		if (
			status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isReading() || loader.isWriting())
		) {
			loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
		}
		if (
			expander != null &&
			(expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String fileName;
			if ("com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// loading playlist
				fileName = intent.getStringExtra(
					"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME"
				);
				// The default age is one day: 60 × 60 × 24 × 1000 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(
					"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
					60L * 60L * 24L * 1000L
				);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked before the null test, since a cancelled loader also
					// makes loadPlaylist return null and would otherwise be reported as not
					// loaded.
					if (
						cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						// Raise playlist not loaded event
						Intent playlistNotLoadedEvent = new Intent();
						playlistNotLoadedEvent.setAction(
							"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						playlistNotLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						playlistNotLoadedEvent.putExtra(
							"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS",
							status.name()
						);
						playlistNotLoadedEvent.putExtra(
							"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
							fileName
						);
						sendBroadcast(playlistNotLoadedEvent);
					}
					else {
						// Raise playlist loaded event
						Intent playlistLoadedEvent = new Intent();
						playlistLoadedEvent.setAction(
							"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED"
						);
						playlistLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers can fetch it through
						// getPlaylist.
						Audio119517_PlaylistManager.playlist = playlist;
						playlistLoadedEvent.putExtra(
							"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME",
							fileName
						);
						sendBroadcast(playlistLoadedEvent);
					}
				}
			}
			else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// creating playlist
				Playlist playlist = Audio119517_PlaylistManager.playlist;
				if (playlist != null) {
					// Kept before the local playlist is replaced, so the error broadcasts below
					// still name it after a failed expand.
					String playlistId = playlist.id;
					// An absent extra gives 0, which is not a valid resource id; getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
						"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					int titlesResId = intent.getIntExtra(
						"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					int descriptionsResId = intent.getIntExtra(
						"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					int trackTypesResId = intent.getIntExtra(
						"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					fileName = intent
						.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, and the later save then ends in
					// ERROR_SAVING; an empty name skips saving.
					boolean saveAfterExpanding = !("".equals(fileName)) && intent
						.getBooleanExtra(
							"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title
							);
							if (expander != null) {
								// The expanded playlist takes its expand, shuffle and repeat modes
								// and owner class name from the current playlist.
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								// Only the local variable changes here; the static field is
								// replaced only after the checks below succeed.
								playlist = expander.expand(
									res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptionsResId),
									res.getStringArray(trackTypesResId)
								)
								.build();	
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// Cancellation takes precedence, so a cancelled expand is reported as
					// CANCELLED_EXPANDING whether or not a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {	
						// Status becomes EXPANDED first; a requested save then moves it on to
						// SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							 // raise playlist expanded event
							Intent playlistExpandedEvent = new Intent();
							playlistExpandedEvent.setAction(
								"com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							playlistExpandedEvent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio119517_PlaylistManager.playlist = playlist;
							playlistExpandedEvent.putExtra(
								"com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id
							);
							sendBroadcast(playlistExpandedEvent);
						}
						// save playlist, if requested
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment.
				savePlaylist(
					Audio119517_PlaylistManager.playlist,
					intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME")
				);
			}
			else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119517.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

} // class Audio119517_PlaylistManager
