/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, driven by LOAD,
 * EXPAND and SAVE action intents, and reports each outcome through broadcasts. Progress is kept as
 * a PlaylistStatus that setStatus writes both to a field and to private shared preferences, so the
 * static helpers can read it from any ContextWrapper without a service instance. The loaded or
 * expanded playlist is held in a static field that SAVE and EXPAND read, so they only have input
 * after a successful LOAD, an EXPAND or a call to setCurrentPlaylist. A CANCEL intent is handled
 * in onStartCommand, which flags the current loader and expander and stops the service.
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

public class Audio119531_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL in onStartCommand and never cleared. It is volatile because it is
     * written on the main thread and read on the worker thread running onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. It is replaced by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each expansion and on each load or save, so onStartCommand and onDestroy can
     * reach whichever one is current from another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the persisted status. broadcastError reads it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. For example, with maxAge at one day (86,400,000 ms), a file stamped 90,000,000 ms
     * before now gives STALE and null. A maxAge of zero or less skips the age check. A future
     * timestamp (negative timeDiff) also counts as stale. On cancel or failure no status is set
     * here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long timeDiff = currentTime - this.playlistLoader.timestamp;
                    if (maxAge <= 0 || (timeDiff >= 0 && timeDiff <= maxAge)) {
                        playlist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet. Enum
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename.
     * An IOException is logged and then takes the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    succeeded = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is persisted with commit(), which writes
     * synchronously. The stored value is therefore in place before any broadcast that follows, so
     * a receiver calling getStoredStatus sees the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last
     * setStatus of any instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        if (getStoredStatus(cw) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audio119531_PlaylistManager() {
        super("Audio119531_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while the status is not SAVING, so the loader of a
        // save under way keeps its state.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to one day.
                long maxAge = intent.getLongExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks all three cancel sources. A CANCEL that arrives during the load
                    // yields CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers can call
                            // getCurrentPlaylist right away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING after a loader failure.
                            broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the static playlist. If there is none, the branch ends in
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // These four resource ids name string arrays that are read together and passed
                    // to expand.
                    int filesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                    // Needs both the flag and a filename that is not empty. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Copies the source's id, title, modes and owner class name, so the
                            // expanded playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled by CANCEL or onDestroy, the result is
                    // CANCELLED_EXPANDING even when expand returned a playlist, and
                    // currentPlaylist is not replaced.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is replaced before the broadcast, and the save runs
                                // after it, so PLAYLIST_EXPANDED always precedes any
                                // PLAYLIST_SAVED.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");
                // Saves the static playlist. If none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running. The intent still goes to super, so it is also queued and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.talvalia.anna.Nancy.Aajram2018.Audio119531.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // The loader is flagged by setting its state field directly, whereas the expander
                // is cancelled through its method.
                this.playlistLoader.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
