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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio230009_PlaylistManager extends IntentService
{
    /**
     * Static so that callers can reach the playlist through getPlaylist() and setPlaylist()
     * without an instance of the service. It is replaced only after a successful load or expand.
     */
    private static Playlist playlist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the IntentService's
     * worker thread.
     */
    public Audio230009_PlaylistManager()
    {
        super("Audio230009_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Return the current status of the PlaylistManager IntentService.
     *
     * Uses shared preferences to keep track of the status across instances of the service
     * class, so that the static helper methods in this class can read it without
     * access to any instance.
     *
     * @param context An instance of the Context class
     * @return The current status of the service
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager", MODE_PRIVATE);
        // A missing STATUS key reads as UNKNOWN. setStatus only stores enum names, so valueOf gets
        // back the value that was written.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Determines whether the IntentService is currently expanding a playlist or not,
     * using the supplied context to read shared preferences as described for readStatus().
     *
     * @param context An instance of the Context class
     * @return True if the IntentService is expanding a Playlist object
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the IntentService is currently loading a Playlist object from internal
     * storage, or expanding it after loading, or not, using the supplied context
     * to read shared preferences as described for readStatus().
     *
     * @param context An instance of the Context class
     * @return True if the IntentService is loading a playlist
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the IntentService is currently saving the current playlist to
     * internal storage, or expanding it before saving, or not, using the supplied context
     * to read shared preferences as described for readStatus().
     *
     * @param context An instance of the Context class
     * @return True if the IntentService is saving the current playlist
     */
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set the current Playlist object shared by the PlaylistManager.
     *
     * @param value An instance of the Playlist class
     */
    static void setPlaylist(Playlist value)
    {
        playlist = value;
    }

    /**
     * Load the a file containing a saved Playlist object from internal storage
     * in a separate worker thread, given the filename of the file containing the
     * playlist.
     *
     * @param filename A string giving the filename of the playlist file
     *                 in internal storage
     * @param maxAgeMilliSeconds A long integer specifying the maximum age
     *                         in milliseconds a saved playlist may reach
     *                         before it can be considered not fresh but
     *                         stale.
     * @see IntentService
     * @see Playlist
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSeconds)
    {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                final long now = System.currentTimeMillis();
                if (store != null)
                {
                    store.load(this, filename);
                    // When the load is cancelled or fails without an exception, neither result nor
                    // status is set here. The status stays LOADING, and onHandleIntent checks for
                    // cancellation itself.
                    if (!store.isCancelled() && !store.hasFailed())
                    {
                        boolean isFresh = true;
                        final long storedTimeMilliSeconds =
                                store.timestamp;
                        final long elapsedTimeMilliSeconds =
                                (now - storedTimeMilliSeconds);
                        // A maxAge of zero or less turns off the staleness check. A negative
                        // elapsed time, meaning the stored timestamp is later than now, counts as
                        // stale. With the default maxAge of one day (86,400,000 ms), a file saved
                        // 25 hours earlier gives 90,000,000 ms and is STALE.
                        if (maxAgeMilliSeconds > 0L && (elapsedTimeMilliSeconds < 0L ||
                                elapsedTimeMilliSeconds > maxAgeMilliSeconds))
                            isFresh = false;
                        if (!isFresh)
                        {
                            setStatus(PlaylistStatus.STALE);
                            result = null;
                        }
                        else
                        {
                            result = store.createPlaylist(this);
                            // FRESH is set only after the playlist has been built from the stored
                            // data.
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (final FileNotFoundException fileNotFound)
            {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioException)
            {
                ioException.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the current playlist to an internal storage file with the given filename.
     *
     * @param playlist An instance of the Playlist class containing the current
     *                 playlist
     * @param filename A string giving the filename of the file to be written to
     *                 internal storage
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null)
            {
                return;
            }
            try
            {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException from the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current IntentService status, and save its value to persistent
     * shared preferences storage.
     *
     * @param value The new IntentService status value
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                // commit() writes synchronously. setStatus is only reached from onHandleIntent, so
                // this blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message to indicate that the intent to perform a
     * requested operation could not be completed.
     *
     * @param filename An optional string giving the name of the file which
     *                 had errors in load or save operation
     * @param playlistId An optional string giving the ID of the playlist that
     *                   had errors in expand operation
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must call setStatus before broadcastError.
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Clean up by cancelling any expand or load operations that are in
     * progress. Not called if there is a crash.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish writing its file. Reads and writes in any other
        // state are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null)
            {
                if (store.isReading() || store.isWriting())
                    store.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PlaylistManager, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     * @param intent The value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so every exit path below
                // overwrites it with a final status.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                // When the extra is absent, a saved playlist older than one day counts as stale.
                long maxAgeMilliSeconds = intent.getLongExtra(
                        "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation takes precedence over the result, so a playlist that loaded
                // successfully is still discarded if a cancel arrived meanwhile.
                if (cancelled || (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getPlaylist() see the newly loaded one.
                        playlist = loadedPlaylist;
                        broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else // playlist == null
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader was neither cancelled nor successful.
                    broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio230009_PlaylistManager.getPlaylist();
                // The id is captured before expanding, so error broadcasts carry the id of the
                // playlist that was requested.
                String playlistId = (playlist != null ? playlist.id : null);
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Each of these extras must name a string-array resource. The default of 0 is
                    // not a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(
                            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra(
                            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after the expand. A null filename still
                    // passes this check, but savePlaylist rejects it and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            (!("".equals(filename)) &&
                                    intent.getBooleanExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // The cancelled flag is never cleared, so once a cancel has arrived, every
                    // later LOAD or EXPAND handled by this instance reports cancellation without
                    // doing any work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The modes and owner are copied from the current playlist so that the
                            // expanded playlist keeps the same settings.
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before the result, so a finished expansion is still
                    // discarded if the expander was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers see
                            // the expanded one.
                            Audio230009_PlaylistManager.setPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio230009_PlaylistManager.getPlaylist();
                final String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Intent service restarts with a null Intent if it is killed while in the
     * started state before onHandleIntent(Intent) returns (i.e. after
     * finishing handling the last queued Intent). Since an expand or load
     * request will probably be queued, it should handle this situation.
     * @param intent Intent passed to Context.startService()
     * @param flags Additional data about the request.
     * @param startId A unique integer representing this specific request to start.
     * @return Integer describing what the system should do if it kills the service
     * after returning, e.g. START_NOT_STICKY, START_STICKY or START_REDELIVER_INTENT
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if ("com.talvalia.anna.Nancy.Aajram2018.Audio230009.PlaylistManager.action.CANCEL".equals(action))
                {
                    // onStartCommand runs on the main thread as soon as the request arrives, while
                    // onHandleIntent handles requests one at a time on the worker thread. Setting
                    // the flags here lets a cancel reach a load or expand that is already running,
                    // instead of waiting in the queue behind it.
                    cancelled = true;
                    if (store != null)
                        store.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
                    if (expander != null)
                        expander.cancel();
                    // Stopping the service triggers onDestroy, which cancels the expander again if
                    // it is still pending or running.
                    stopSelf();
                }
            }
        }
        // The super call queues the intent, so a CANCEL also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
