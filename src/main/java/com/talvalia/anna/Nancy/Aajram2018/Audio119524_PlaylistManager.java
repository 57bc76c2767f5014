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
 * Custom service that loads, expands or saves Playlist structures to the
 * internal storage on the IntentService worker thread instead of the
 * application's main thread.
 * Each of the operations (loading, expanding or saving) does not directly
 * perform a callback once done with the activity that commanded the execution
 * of this service, instead it sends a custom broadcast intent that the
 * activity needs to catch asynchronously with a registered receiver
 * and perform whatever operations that should be performed when receiving
 * signal that a particular operation has completed (or errored).
 */
public class Audio119524_PlaylistManager extends IntentService {

    //= CONSTANTS ===========================================================//

    /**
     * Action name for load operation.
     */
    public static final String ACTION_LOAD =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.action.LOAD";

    /**
     * Action name for expand operation.
     */
    public static final String ACTION_EXPAND =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.action.EXPAND";

    /**
     * Action name for save operation.
     */
    public static final String ACTION_SAVE =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.action.SAVE";

    /**
     * Action name for cancel operation.
     */
    public static final String ACTION_CANCEL =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.action.CANCEL";

    /**
     * Broadcast receiver action to detect when the playlist manager has
     * finished loading a valid (non-null) playlist object from storage and
     * placed it as the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast receiver action to detect when the playlist manager has
     * finished a load attempt that did not produce a playlist object.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast receiver action to detect when the playlist manager has
     * finished expanding a valid (non-null) playlist expansion descriptor.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast receiver action to detect when the playlist manager has
     * successfully saved a valid (non-null) playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast receiver action to detect when the playlist manager
     * encounters an error while loading, expanding or saving
     * a playlist object.
     */
    public static final String BROADCAST_ERROR =
            "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file to store instance state.
     */
    public static final String PREFS_FILE = "com.talvalia.anna.Nancy.Aajram2018.Audio119524.PlaylistManager";

    //- Extras -------------------------------------------------------------//

    /**
     * Intent extra for status of playlist manager.
     */
    public static final String EXTRA_STATUS =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS";

    /**
     * Intent extra for playlist filenames.
     */
    public static final String EXTRA_FILENAME =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra for the playlist IDs.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra for resource IDs with the files arrays
     * when expanding a playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra for resource IDs with the track titles arrays
     * when expanding a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra for resource IDs with the descriptions arrays
     * when expanding a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for resource IDs with the track types arrays
     * when expanding a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra for flag determining if playlist should be saved to
     * internal storage after being expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra for the maximum age, in number of milliseconds, of a
     * saved file before it is considered stale when loading a playlist.
     * The default maximum age is one day (i.e. 24 * 60 * 60 * 1000, or
     * 86400000 milliseconds).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //= FIELDS ==============================================================//

    //- Instance fields ----------------------------------------------------//

    /**
     * Current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist object. Null initially until a playlist is
     * loaded, expanded or handed over to this field.
     */
    private static Playlist currentPlaylist;

    /**
     * The current playlist loader. Its FileStoreState field can be set in
     * the onDestroy method to abort any file operation currently in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current playlist expander. This object is needed for the same
     * reason as loader above: it can be cancelled while it turns a playlist
     * descriptor into a fully composed, playable, Playlist object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag set when the cancel action is received. The
     * ACTION_CANCEL will set both this flag and the fileStoreState flag
     * on the PlaylistLoader object and thus cancel any save or load
     * operation in progress.
     */
    private volatile boolean cancelled;

    //= METHODS =============================================================//

    //- Constructors -------------------------------------------------------//

    public Audio119524_PlaylistManager() {

        // IntentService runs each intent on one worker thread named with this string, one intent
        // at a time and in arrival order.
        super("Audio119524_PlaylistManager");
    }

    //- Static accessors ---------------------------------------------------//

    /**
     * Get reference to the current playlist object at the time this method
     * is called.
     */
    static Playlist getCurrentPlaylist() {

        // The field is static, so it is shared by every instance of the service and outlives any
        // one of them. It is null until a load or expansion succeeds or setCurrentPlaylist is
        // called.
        return currentPlaylist;
    }

    /**
     * Attempt to read and de-serialize a playlist object from internal storage.
     *
     * @param fileName Name of file where saved playlist object resides.
     * @param maxAgeMillisecs Maximum age a file can be before it is considered
     *                        stale. Zero or less disables the check.
     * @return The Playlist instance read from disk, or null if not found.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null; // return value

        // Each call replaces the loader field. Keeping it in the field lets onStartCommand and
        // onDestroy set its state to CANCELLED from the main thread while load() runs here.
        loader = new Playlist.PlaylistLoader(); // instantiate a new loader

        if(loader != null) {

            try {
                // Get time right before reading file.
                long now = System.currentTimeMillis();

                loader.load(this, fileName); // try reading the file

                // The reading may have been cancelled or may have failed.
                if(loader.isCancelled() || loader.hasFailed()) {

                    // The status is left as the caller set it. A cancel is reported by the
                    // caller's own cancel check.
                    playlist = null; // abort load but don't go to catch block

                } else { // didn't stop, check file age

                    // For example, if now is 1,000,000,000 and the timestamp is 913,600,000, the
                    // age is 86,400,000. That equals the one-day default, and because the test
                    // below uses a strict >, the file is not stale. A negative age means the
                    // timestamp is later than now, and it counts as stale whenever the check is
                    // enabled.
                    long fileAge = now - loader.timestamp; // calculate file age

                    // Use 0 for maxAgeMillisecs to disable check and use whatever age file is.
                    // If maxAgeMillisecs is greater than zero, however, test to see if file is too old.
                    if ((maxAgeMillisecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs))) {
                        // The playlist stays null here, so the caller sends
                        // BROADCAST_PLAYLIST_NOT_LOADED with STALE in EXTRA_STATUS.
                        setStatus(PlaylistStatus.STALE);

                    } else { // fresh enough to use

                        // createPlaylist is only reached when the file is fresh enough or the age
                        // check is disabled.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass of IOException, so the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Convenience method to get current status of the playlist manager
     * as stored in the preferences file.
     *
     * @param contextWrapper Wrapper for context.
     * @return Enum value corresponding to {@link PlaylistStatus}, or
     * PlaylistStatus.UNKNOWN if status not found.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; // default
        String statusStr; // name of playlist status

        // Get shared preferences object.
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        // Read the status value stored by setStatus().
        if((prefs != null) && prefs.contains("STATUS")) {

            statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be the name of a PlaylistStatus constant. Otherwise valueOf
            // throws IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(statusStr);

        } // return whatever playlist status looks like now
        return playlistStatus;
    }

    /**
     * Simple static mutator method to hand over an instance of a playlist
     * to be used as the current playlist.
     *
     * @param playlist A Playlist instance that will be used as the current
     *                 playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // ACTION_EXPAND expands and ACTION_SAVE saves whatever is handed over here.
        currentPlaylist = playlist;
    }

    //- Save method --------------------------------------------------------//

    /**
     * Saves a Playlist instance to internal storage.
     *
     * @param playlist The Playlist instance to be saved.
     * @param fileName Filename where playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if((playlist != null) && (fileName != null) && !"".equals(fileName)) {

            // Set status now before trying to save.
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left from a load. While the status is SAVING, onDestroy
            // does not cancel it, but ACTION_CANCEL still does.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                // Made it this far means success.
                // Change status before sending broadcast.
                setStatus(PlaylistStatus.SAVED);

                // Notify all that playlist object has been successfully saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);

                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }

        }
        // If we arrive here then we failed to save the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null or empty here, and the error broadcast then carries no filename
        // extra.
        broadcastError(fileName, null);
    }

    //- Broadcast ----------------------------------------------------------//

    /**
     * Private mutator method to set value of playlistStatus both for this
     * service and in the preferences file.
     *
     * @param playlistStatus Constant corresponding to enum {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        // The field is volatile because onDestroy reads it on the main thread to decide whether a
        // save may finish.
        status = playlistStatus; // reflect in this instance

        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (prefs != null) {

            // Open preferences for writing.
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                // Store as a String with the name() method.
                editor.putString("STATUS", playlistStatus.name());

                // commit() writes synchronously. Once setStatus returns, other components calling
                // getStatus() see the new value, and the broadcasts that follow are only sent
                // after that point.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status. The filename and playlist ID extras are added
     * only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the intent is built. Every caller must call setStatus before
        // broadcastError, or receivers get the previous status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    //- Status helper methods ----------------------------------------------//

    /**
     * Convenience method to test if playlist manager is expanding
     * a playlist descriptor.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to test if playlist manager is loading
     * a playlist object or expanding a playlist descriptor.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        // EXPANDING also counts as loading, because an expansion replaces the current playlist.
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to test if playlist manager is saving
     * or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        // EXPANDING also counts as saving, because an expansion may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    //- Service overrides --------------------------------------------------//

    @Override
    public void onCreate() {

        super.onCreate();

    } // end onCreate

    /**
     * Override the onDestroy method to abort any load
     * operation or expansion job still in progress.
     */
    @Override
    public void onDestroy() {

        // If a new playlist is being saved, let the operation go through.
        if((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isReading() || loader.isWriting())) {

            // Abort the file loading or saving operation.
            loader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
        }

        // Stop the playlist expansion job in its tracks.
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Cancelling also makes the cancel checks in onHandleIntent report CANCELLED_EXPANDING
            // instead of a result.
            expander.cancel();
        }

        // super.onDestroy() comes last, after the loader and expander have been told to stop.
        super.onDestroy();

    } // end onDestroy

    //- Entry point for the IntentService task -----------------------------//

    /**
     * Handle the incoming intent as desired:
     *
     * 1. LOAD - Load and de-serialize the saved playlist object from
     * internal storage.
     *
     * 2. EXPAND - Expands the current playlist descriptor with the
     * provided resource arrays, making it playable.
     *
     * 3. SAVE - Saves the current playlist with the given filename.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can pass a null intent to this method, for example when the service is
        // restarted. Such a call does nothing.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set status now before attempting to load file.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Grab the maximum file age from an optional intent extra,
                // or just use a default value of 24 hours (in milliseconds).
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // If fileName is null or empty then we cannot load anything.
                if ((fileName == null) || "".equals(fileName)) {

                    // The filename extra is null or empty here, so the error broadcast adds no
                    // filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else { // otherwise try loading the file

                    // Most of the work is done here.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // If user cancelled, return now before attempting broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        // This check runs after loadPlaylist and overwrites the FRESH or STALE
                        // status it may have set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else {
                        // Broadcast whether the file was successfully loaded or not.
                        // 1. If playlist was loaded (successfully restored instance of Playlist).
                        if (playlist != null) {

                            // Notify all that playlist object has been successfully loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make restored playlist object available everywhere.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            // currentPlaylist is assigned before sending, so receivers that call
                            // getCurrentPlaylist() get the new object.
                            sendBroadcast(broadcastIntent);

                        } else { // 2. Playlist is null, notify all that playlist object has NOT been loaded.

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } // end else block that executes if user didn't cancel file loading
                } // end code block that had a filename to load
            } // end if(attempted to load the playlist)
            // Attempt to expand the current playlist descriptor. The incoming intent
            // carries the resource IDs for its constituent arrays: the file paths,
            // the track titles, the descriptions and the track types. These arrays
            // are passed to the expander, and the resulting playlist is broadcast
            // and, if requested with EXTRA_SAVE_AFTER_EXPANDING, saved.
            else if (ACTION_EXPAND.equals(action)) {

                boolean saveAfterExpand = false; // flag

                // Set status now before attempting to expand.
                setStatus(PlaylistStatus.EXPANDING);

                // The descriptor to expand is the current playlist.
                Playlist descriptor = currentPlaylist;

                if (descriptor != null) {

                    String playlistId = descriptor.id;

                    // All four extras must name existing string-array resources. The default 0
                    // names none, and getStringArray throws Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Read the filename, if provided.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename (null) passes this test. In that case savePlaylist
                    // rejects it later and reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

                        saveAfterExpand = true;
                    }

                    Playlist playlist; // result of the expansion

                    // If user requests cancelling the operation stop playlist manager now.
                    if (cancelled) {

                        // The flag is set by ACTION_CANCEL in onStartCommand, possibly before this
                        // intent was taken from the queue.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, descriptor.id);
                        playlist = null; // invalidate playlist to skip code block below

                    } else if (descriptor != null) { // haven't been commanded to stop so execute

                        // Get reference to resources object so we can grab the string arrays.
                        Resources resources = this.getResources();

                        if (resources != null) {

                            // --------------------- ACTUAL PLAYLIST EXPANSION ---------------------//
                            expander = new Playlist.PlaylistExpander(
                                    descriptor.id, descriptor.title);

                            // The expander is stored in the field before expand() runs, so
                            // onStartCommand and onDestroy can cancel it while it works.
                            if (expander != null) {

                                String[] filesArray = resources.getStringArray(filesResID);
                                String[] titlesArray = resources.getStringArray(titlesResID);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                                // Copy the descriptor attributes into the expander.
                                expander.expandMode = descriptor.expandMode;
                                expander.shuffleMode = descriptor.shuffleMode;
                                expander.repeatMode = descriptor.repeatMode;
                                expander.ownerClassName = descriptor.ownerClassName;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                        //--Done expanding (possibly)-------------------------------------

                    } else {
                        playlist = null;
                    }

                    // If user cancelled the expander stop playlist manager now.
                    if ((expander != null) && expander.isCancelled()) {

                        // Cancellation is checked before success, so a cancelled expander is
                        // reported as CANCELLED_EXPANDING even if a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) { // success: playlist was properly expanded

                        // The status is set before the broadcast, so receivers calling getStatus()
                        // already see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            // Notify all that playlist object has been successfully expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make expanded playlist object available everywhere.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save playlist if user requested so in intent extra.
                        if (saveAfterExpand) {

                            // savePlaylist changes the status to SAVING and then to SAVED or
                            // ERROR_SAVING. It sends its own broadcast after
                            // BROADCAST_PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                        }

                    } else { // expansion failed

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } // end code block that tries to expand the playlist descriptor if not null
                else { // fail to expand because playlist is a null reference at this point

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no descriptor there is no playlist ID to report, so the error broadcast
                    // carries no extras beyond the status.
                    broadcastError(null, null);
                }
            }
            //-- SAVE PLAYLIST to disk --------------------------
            //-- Attempts to save the current playlist with the given filename.
            else if (ACTION_SAVE.equals(action)) {

                // Set status now before attempting to save file.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename from the incoming intent; savePlaylist
                // checks it for null or empty values.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // currentPlaylist may still be null if nothing was loaded or expanded.
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.

            }
        } // end if(got a non-null intent)

    } // end onHandleIntent

    /**
     * onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
     * works through queued intents one at a time. Catching ACTION_CANCEL here lets it reach a
     * load, save or expansion that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set flag to cancel if we get ACTION_CANCEL intent.
        if((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {

            // Nothing in this class ever resets this flag. Once set, any load or expansion this
            // instance handles afterwards reports a cancelled status.
            cancelled = true;

            // Abort any file operation in the loader.
            if(loader != null) {

                loader.state =
                        Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }

            if(expander != null) { // interrupt expander worker thread

                expander.cancel();
            }
            // stopSelf() without a start ID ends the service even if other intents are still
            // queued, and it leads to onDestroy.
            stopSelf(); // self-destruct
        }
        // The super call still queues ACTION_CANCEL for the worker thread, where onHandleIntent
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

} // end Audio119524_PlaylistManager class
