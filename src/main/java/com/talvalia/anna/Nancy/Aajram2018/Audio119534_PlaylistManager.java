/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome as a broadcast whose extras
 * carry the file name, playlist id or status. The static currentPlaylist holds the result of a
 * load or expand and is the input to expand and save. Every step writes its PlaylistStatus both to
 * the status field and to private shared preferences under "STATUS", so the static isLoading,
 * isSaving and isExpanding helpers can read progress from any context. A CANCEL intent is handled
 * in onStartCommand, before it is queued, so it can flag and stop a loader or expander that is
 * already running.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119534_PlaylistManager extends IntentService{

    /**
     * Replaced for each load or save. It is volatile because onStartCommand and onDestroy run on
     * the main thread and mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set for each EXPAND request. The main thread also reads it, in order to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand. It is checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus, which matches the stored preference value. It
     * supplies the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by the whole process. LOAD, EXPAND and setCurrentPlaylist write it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio119534_PlaylistManager(){
        super("Audio119534_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){

        return currentPlaylist;
    }

    /**
     * Builds a playlist only when the load finished without being cancelled or failing and its
     * stored timestamp lies within maxAgeMillis of the moment the load began; otherwise it returns
     * null. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays LOADING when the
     * load was cancelled or flagged as failed. Example: with maxAgeMillis 86400000 and a timestamp
     * 90000000 ms old, the age check sets STALE and no playlist is built. A maxAgeMillis of 0 or
     * less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        Playlist result = null;

        this.storage = new Playlist.PlaylistLoader();

        if(this.storage != null){

            try
            {
                // The time is taken before the read, so the time spent loading does not count
                // toward the age.
                long time = System.currentTimeMillis();

                this.storage.load(this, filename);

                if(!this.storage.isCancelled()){

                    if(!this.storage.hasFailed()){

                        long ageMillis = time - this.storage.timestamp;

                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale.
                        if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))){

                            setStatus(PlaylistStatus.STALE);

                        }
                        else{

                            result = this.storage.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e1)
            {
                // This handler sits before the IOException handler because FileNotFoundException
                // is a subclass of it. A missing file therefore gets its own status instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager", Context.MODE_PRIVATE);

        if((settings != null) && settings.contains("STATUS")){

            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist){

        currentPlaylist = playlist;
    }

    /**
     * Proceeds only with a non-null playlist and a non-empty filename. On success it sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename. Bad arguments or an IOException both fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){

        boolean saved = false;

        if((playlist != null) && (filename != null) && (!"".equals(filename))){

            setStatus(PlaylistStatus.SAVING);

            this.storage = new Playlist.PlaylistLoader(playlist);

            if(this.storage != null){

                try
                {
                    this.storage.save(this, filename);

                    // This is reached only after save returns normally, so an IOException leaves
                    // saved false and leads to the error path below.
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();

                    playlistSaved.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSaved.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(playlistSaved);
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }

        if(!saved){

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus value){

        this.status = value;

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager", Context.MODE_PRIVATE);

        if(settings != null){

            SharedPreferences.Editor editor = settings.edit();

            if(editor != null){

                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){

        Intent broadcastError = new Intent();

        broadcastError.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastError.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", this.status.name());

        if(filename != null){

            broadcastError.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null){

            broadcastError.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(broadcastError);
    }

    static boolean isExpanding(ContextWrapper context){

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context){

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context){

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate(){

        super.onCreate();
    }

    /**
     * Cancels a loader that is still reading or writing unless the status is SAVING, which lets a
     * save run on. It also cancels an expander that is running or pending.
     */
    @Override
    public void onDestroy(){

        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && (this.storage.isReading() || this.storage.isWriting())){

            this.storage.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())){

            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){

        if (intent != null){

            final String action = intent.getAction();

            if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");

                // Defaults to one day when the intent gives no maximum age.
                final long maxAgeMillis = intent.getLongExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if((filename != null) && (!"".equals(filename))){

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load and takes precedence over a loaded
                    // playlist. The expander flag may be left over from an earlier EXPAND on this
                    // instance.
                    if (this.cancelled || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))){

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else{

                        if(playlist != null){

                            if(playlist != null){

                                Intent playlistLoaded = new Intent();

                                playlistLoaded.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is set before the broadcast, so receivers can
                                // read it through getCurrentPlaylist.
                                currentPlaylist = playlist;

                                playlistLoaded.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);

                                this.sendBroadcast(playlistLoaded);
                            }
                        }
                        else{

                            // No playlist and no cancellation: the status left by loadPlaylist
                            // (STALE, NOT_FOUND, ERROR_LOADING or still LOADING) goes out as an
                            // extra.
                            Intent playlistNotLoaded = new Intent();

                            playlistNotLoaded.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            playlistNotLoaded.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.STATUS", this.status.name());
                            playlistNotLoaded.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(playlistNotLoaded);
                        }
                    }
                }
                else{

                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.EXPAND".equals(action)){

                // Builds a new playlist from four string-array resources, keeping the id, title
                // and modes of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist existingPlaylist = currentPlaylist;
                String playlistId = null;

                if(existingPlaylist != null){

                    playlistId = existingPlaylist.id;

                    // A missing extra gives id 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME");

                    // Saves only when the extra requests it and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled){

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    }
                    else{

                        if(existingPlaylist != null){

                            Resources res = getResources();

                            if(res != null){

                                this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

                                if(this.expander != null){

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The modes are copied so the expanded playlist plays the same
                                    // way as the one it replaces.
                                    this.expander.expandMode = existingPlaylist.expandMode;
                                    this.expander.shuffleMode = existingPlaylist.shuffleMode;
                                    this.expander.repeatMode = existingPlaylist.repeatMode;
                                    this.expander.ownerClassName = existingPlaylist.ownerClassName;

                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled mid-run takes precedence over any playlist it
                    // returned.
                    if((this.expander != null) && (this.expander.isCancelled())){

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else{

                        if (playlist != null){

                            setStatus(PlaylistStatus.EXPANDED);

                            if(playlist != null){

                                Intent playlistExpanded = new Intent();

                                playlistExpanded.setAction("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                playlistExpanded.putExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                this.sendBroadcast(playlistExpanded);
                            }

                            // The save runs after the EXPANDED broadcast, and its own status then
                            // overwrites EXPANDED.
                            if(save){

                                savePlaylist(playlist, filename);
                            }
                        }
                        else{

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else{

                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.SAVE".equals(action))
            {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing...
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before the intent is queued. This lets
     * CANCEL act while another intent is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        if((intent != null) && "com.talvalia.anna.Nancy.Aajram2018.Audio119534.PlaylistManager.action.CANCEL".equals(intent.getAction())){

            this.cancelled = true;

            if(this.storage != null){

                this.storage.state = Playlist.PlaylistLoader.FileStoreState.CANCELLED;
            }

            if(this.expander != null){

                this.expander.cancel();
            }

            // Stopping the service quits its worker looper, which drops requests still queued
            // behind the current one.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
