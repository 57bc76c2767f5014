/*
 * Runs a bound and started Android service that keeps one in-memory audio cache map and answers
 * every AudioCacheStore call from it, returning neutral values once the map is null after
 * onDestroy. Downloads, saves of the map to a file and loads of a map from a file are handed to
 * the FileDownloader, AudioCacheSaver and AudioCacheLoader services with startService. Their
 * results come back as broadcasts to three inner receivers registered in onCreate, which update
 * the map and rebroadcast under BroadcastAction names. Switching to another cache file saves the
 * current one first, queues the new name and starts the load when the saver reports back. Status
 * changes in the map are forwarded both as a STATUS_CHANGE broadcast and to an optional listener.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that provides asynchronous AudioCache management.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the file whose contents cacheMap currently holds, set when the loader reports
     * LOADED; while it is empty, switchCache loads directly without saving first.
     */
    private String loadedFilename = "";
    /**
     * File whose load is in flight; startLoad skips a repeat request for it and the loader
     * receiver ignores results for any other name. It stays null until onCreate sets it to empty.
     */
    private String pendingLoadFilename;
    /**
     * Set when a load is started and cleared when the loader reports back or the receivers are
     * torn down, always together with pendingLoadFilename.
     */
    private boolean loading;
    /**
     * File whose save is in flight; startSave skips a repeat request for it and the saver receiver
     * ignores results for any other name.
     */
    private String pendingSaveFilename;
    private boolean saving;
    /**
     * File to load once the pending save finishes; empty means no switch is waiting.
     */
    private String queuedLoadFilename = "";
    /**
     * Target of every store call below; it is replaced by the map parcelled in a LOADED broadcast
     * and set to null in onDestroy.
     */
    private AudioCacheStore cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Optional extra listener; it is kept here rather than on the map so it survives the map being
     * replaced by a load.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On Android 13 (TIRAMISU) and later a receiver must say whether other apps may reach it, so
     * these are registered as not exported; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole current map to AudioCacheSaver to be written under the given file name; the
     * outcome arrives in AudioCacheSaverReceiver, matched by pendingSaveFilename. Empty names, a
     * missing map and a repeat of the pending save are ignored.
     */
    private void startSave(String file) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return; //not mapped
        }
        if (file.equals(pendingSaveFilename)) {
            return; //already saving
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // cacheMap must be an AudioCacheMap here, because the concrete class is what goes into the
        // intent extra.
        intent.putExtra(IntentKey.AUDIO_CACHE, (AudioCacheMap) cacheMap);
        intent.putExtra(IntentKey.FILENAME, file);
        // Recording the pending name before startService is what lets a second identical call
        // return early at the duplicate check.
        saving = true;
        pendingSaveFilename = file;
        startService(intent);
    }

    /**
     * The store getters and setters from here on pass straight through to cacheMap, and while it
     * is null they return an empty item, empty string, false or NONE, or do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUrl) {
        if (cacheMap == null) {
            return CacheItem.empty();
        }
        return cacheMap.getItem(fromUrl);
    }

    @Override
    public final String getCachePath() {
        if (cacheMap == null) {
            return "";
        }
        return cacheMap.getCachePath();
    }

    /**
     * Stored on the service, not on the map; the wrapper listener installed on each map calls it
     * after broadcasting.
     */
    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public final void setItemPriority(String fromUrl, int priority) {
        if (cacheMap == null) {
            return; //not mapped
        }
        cacheMap.setItemPriority(fromUrl, priority);
    }

    @Override
    public final void setItemPriorityAndStatus(String fromUrl, int priority, CacheItem.CacheState status) {
        if (cacheMap == null) {
            return; //not mapped
        }
        cacheMap.setItemPriorityAndStatus(fromUrl, priority, status);
    }

    @Override
    public final void setItemStatus(String fromUrl, CacheItem.CacheState status) {
        if (cacheMap == null) {
            return; //not mapped
        }
        cacheMap.setItemStatus(fromUrl, status);
    }

    @Override
    public final void setItemPath(String fromUrl, String toPath) {
        if (cacheMap == null) {
            return; //not mapped
        }
        cacheMap.setItemPath(fromUrl, toPath);
    }

    @Override
    public final void setItemDownloaded(String fromUrl, boolean downloaded) {
        if (cacheMap == null) {
            return; //not mapped
        }
        cacheMap.setItemDownloaded(fromUrl, downloaded);
    }

    /**
     * Download a file from a URL and store it in the cache.
     *
     * @param fromUrl     URL to download
     * @param forceUpdate true if the item should not be loaded from cache
     * @param autoplay    true if the item should be played automatically when ready
     */
    public final boolean requestDownload(String fromUrl, boolean forceUpdate, boolean autoplay) {
        // Returns false without touching the map when there is no map or the URL is null or empty.
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }
        // Unless forced, an item marked cached whose file still exists on disk is not downloaded
        // again: it is marked READY and an ALREADY_IN_CACHE broadcast carries its URL, path and
        // autoplay flag. If the file has gone, the code falls through to a fresh download.
        if (!forceUpdate && cacheMap.isItemCached(fromUrl)) {
            final String toPath = cacheMap.getItemPath(fromUrl);
            if (new File(toPath).exists()) {
                cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                Intent messageIntent = new Intent();
                messageIntent.setAction(BroadcastAction.ALREADY_IN_CACHE);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(IntentKey.FROM_URI, fromUrl);
                messageIntent.putExtra(IntentKey.TO_PATH, toPath);
                messageIntent.putExtra(IntentKey.AUTOPLAY, autoplay);
                sendBroadcast(messageIntent);
                return true;
            }
        }
        // When CachePolicy forbids writing, nothing is queued and false is returned.
        if (!CachePolicy.isWritable()) {
            return false;
        }
        // The item is QUEUED until the downloader broadcasts DOWNLOADING, which
        // FileDownloaderReceiver turns into the DOWNLOADING status.
        cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.QUEUED);
        File fileDirectory = new File(cacheMap.getCachePath());
        // Creates the cache directory if needed; the mkdirs result is not checked.
        fileDirectory.mkdirs();
        // A path is generated on every non-cached request and replaces any path stored earlier for
        // this URL.
        String toPath = cacheMap.generateItemPath(fromUrl);
        cacheMap.setItemPath(fromUrl, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(IntentKey.FROM_URI, fromUrl);
        downloadIntent.putExtra(IntentKey.TO_PATH, cacheMap.getItemPath(fromUrl));
        // Tells FileDownloader to ask for audio and to treat a text/html response as unacceptable.
        downloadIntent.putExtra(IntentKey.ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(IntentKey.AUTOPLAY, autoplay);
        // OVERWRITE is always false here; forceUpdate only decides whether the cache check above
        // is skipped.
        downloadIntent.putExtra(IntentKey.OVERWRITE, false);
        final ArrayList<String> mimeList = new ArrayList<String>();
        mimeList.add("text/html");
        downloadIntent.putStringArrayListExtra(
                IntentKey.UNACCEPTABLE_MIME_TYPES,
                mimeList);
        startService(downloadIntent);
        // True means the download was dispatched, not finished; completion is reported later
        // through FileDownloaderReceiver.
        return true;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE, used when a failure
     * report carries no message.
     */
    final void broadcastError() {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILE, "");
        sendBroadcast(messageIntent);
    }

    /**
     * The status is sent as its enum name string, so a receiver can turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(final String fromUrl, final CacheItem.CacheState status) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.STATUS_CHANGE);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.STATUS, status.name());
        messageIntent.putExtra(IntentKey.FILE, fromUrl);
        sendBroadcast(messageIntent);
    }

    @Override
    public final boolean containsItem(String fromUrl) {
        if (cacheMap == null) {
            return false; //not mapped
        }
        return cacheMap.containsItem(fromUrl);
    }

    @Override
    public final boolean isItemCached(String fromUrl) {
        if (cacheMap == null) {
            return false; //not mapped
        }
        return cacheMap.isItemCached(fromUrl);
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUrl) {
        if (cacheMap == null) {
            return CacheItem.CacheState.NONE; //not mapped
        }
        return cacheMap.getItemStatus(fromUrl);
    }

    @Override
    public final String getItemPath(String fromUrl) {
        if (cacheMap == null) {
            return ""; //not mapped
        }
        return cacheMap.getItemPath(fromUrl);
    }

    @Override
    public final String getItemKey(String fromPath) {
        if (cacheMap == null) {
            return ""; //not mapped
        }
        return cacheMap.getItemKey(fromPath);
    }

    @Override
    public final String generateItemPath(String fromUrl) {
        if (cacheMap == null) {
            return ""; //not mapped
        }
        return cacheMap.generateItemPath(fromUrl);
    }

    /**
     * Asks AudioCacheLoader to read the named file; AudioCacheLoaderReceiver later swaps the
     * result in as cacheMap. Empty names, a missing map and a repeat of the pending load are
     * ignored.
     */
    final void startLoad(String file) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return; //not mapped
        }
        if (file.equals(pendingLoadFilename)) {
            return; //loading already pending
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(IntentKey.FILENAME, file);
        loading = true;
        pendingLoadFilename = file;
        startService(intent);
        // Clears the queue when the file just started is the queued one, so it is not started a
        // second time.
        if (file.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * file must be non-null. With nothing loaded it loads at once; for a different file it queues
     * the name and saves the current file, and the saver receiver starts the load after SAVED,
     * CANCELLED or ERROR. Example: with a.dat loaded, switchCache("b.dat") queues b.dat and saves
     * a.dat; SAVED for a.dat then calls startLoad("b.dat"). Asking for the loaded file again
     * cancels any queued switch.
     */
    public final void switchCache(String file) {
        if (file.length() <= 0) {
            return;
        }
        if (loadedFilename == null || loadedFilename.length() == 0) {
            startLoad(file);
            return;
        }
        if (!file.equals(loadedFilename)) {
            queuedLoadFilename = file;
            startSave(loadedFilename);
        } else {
            queuedLoadFilename = ""; //cancel queued load
        }
    }

    public final void cancelDownload(String fromUrl) {
        if (cacheMap == null) {
            return; //not mapped
        }
        if (fromUrl == null || fromUrl.length() <= 0) {
            return;
        }
        // Only an item in DOWNLOADING state gets a cancel request; QUEUED and all other states
        // return without action.
        final CacheItem.CacheState status = cacheMap.getItemStatus(fromUrl);
        if (status == CacheItem.CacheState.QUEUED) {
            return;
        }
        if (status != CacheItem.CacheState.DOWNLOADING) {
            return; //can't cancel if not downloading
        }
        // The CANCELLED status is set later, when the downloader broadcasts CANCELLED for this
        // URL.
        Intent intent = new Intent("com.example.player.Nancy.Aajram2018.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(IntentKey.FROM_URI, fromUrl);
        startService(intent);
    }

    /**
     * Returns false for an empty URL, no map, a write-protected cache or an item not marked
     * cached; otherwise true once deletion is started or the record reset, before the file is
     * actually gone.
     */
    public final boolean deleteItem(String fromUrl) {
        if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }
        if (!CachePolicy.isWritable()) {
            return false; //can't delete if policy prohibits
        }
        if (!cacheMap.isItemCached(fromUrl)) {
            return false; //can't delete item not in cache
        }
        final String path = cacheMap.getItemPath(fromUrl);
        // An empty stored path still yields true with no change to the item.
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // Deletion runs asynchronously; on success the item is marked not downloaded and
                // READY and a DELETED broadcast follows, on failure an ERROR broadcast names the
                // path and URL.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        if (result) {
                            cacheMap.setItemDownloaded(fromUrl, false);
                            cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUrl, path);
                        } else {
                            broadcastError(getString(R.string.unable_to_delete_file, path),
                                    fromUrl);
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // The file is already missing, so the record is reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setItemDownloaded(fromUrl, false);
                cacheMap.setItemStatus(fromUrl, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.DELETED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FROM_URI, fromUri);
        messageIntent.putExtra(IntentKey.TO_PATH, toPath);
        sendBroadcast(messageIntent);
    }

    final void broadcastError(final String errorMessage, String file) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.ERROR_MESSAGE, errorMessage);
        messageIntent.putExtra(IntentKey.FILE, file);
        sendBroadcast(messageIntent);
    }

    /**
     * The downloader's message goes into the FILE extra, not ERROR_MESSAGE, so listeners read it
     * from FILE.
     */
    final void broadcastDownloadError(final String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILE, errorMessage);
        sendBroadcast(messageIntent);
    }

    final void broadcastStartDownload(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.DOWNLOADING);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FROM_URI, fromUri);
        messageIntent.putExtra(IntentKey.TO_PATH, toPath);
        sendBroadcast(messageIntent);
    }

    /**
     * The autoplay flag is passed through from the downloader's broadcast, which got it from
     * requestDownload.
     */
    final void broadcastFinishDownload(String fromUri, String toPath, boolean autoplay) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.DOWNLOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FROM_URI, fromUri);
        messageIntent.putExtra(IntentKey.TO_PATH, toPath);
        messageIntent.putExtra(IntentKey.AUTOPLAY, autoplay);
        sendBroadcast(messageIntent);
    }

    final void broadcastCacheSaved(String file) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILENAME, file);
        sendBroadcast(messageIntent);
    }

    final void broadcastCacheLoaded(String file) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILENAME, file);
        sendBroadcast(messageIntent);
    }

    final void broadcastCancelled(String file) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastAction.CANCELLED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILENAME, file);
        sendBroadcast(messageIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients call its
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true; //allow rebind
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY map is replaced by a fresh one, so later writes go to a
        // map owned by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // The same forwarding wrapper is installed again on each loaded map in
        // AudioCacheLoaderReceiver, since a parcelled map arrives without it.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                broadcastStatusChange(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is created and registered at most once, guarded by its field being null;
        // onDestroy unregisters and nulls them.
        if (downloaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.DOWNLOADED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.DOWNLOADING");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.CANCELLED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, messageFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.SAVED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.CANCELLED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, messageFilter);
                // Save and load state is reset whenever the matching receiver is registered, so no
                // earlier pending name blocks new requests.
                saving = false;
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.LOADED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.CANCELLED");
            messageFilter.addAction("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, messageFilter);
                loading = false;
                pendingLoadFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is nulled, so no late broadcast reaches a
        // handler that dereferences a null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing the pending name first keeps the final startSave below from being skipped
            // as a duplicate; its SAVED reply is no longer received.
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFilename = "";
        }
        // Must run while cacheMap is still set, since startSave returns early on a null map; with
        // nothing loaded the file name is empty and nothing is saved.
        startSave(loadedFilename); //save on exit
        if (cacheMap != null) {
            // Detaches the wrapper listener so the map stops calling back into the destroyed
            // service.
            cacheMap.setStatusListener(null);
        }
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry an action, which is dereferenced directly; START and
        // SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();
        if (action.equals(Action.START)) {
        } else if (action.equals(Action.SAVE_CACHE)) {
            String file = intent.getStringExtra(IntentKey.FILENAME);
            if (file == null || file.length() == 0) {
                // A fixed default file name is used when SAVE_CACHE or LOAD_CACHE gives none.
                file = "com.example.player.Nancy.Aajram2018_cache.dat";
            }
            startSave(file);
        } else if (action.equals(Action.LOAD_CACHE)) {
            String file = intent.getStringExtra(IntentKey.FILENAME);
            if (file == null || file.length() == 0) {
                file = "com.example.player.Nancy.Aajram2018_cache.dat";
            }
            // Loads directly, without saving the current map first as switchCache does, so unsaved
            // changes in the current map are replaced.
            startLoad(file);
        } else if (action.equals(Action.SET_ITEM)) {
        } else if (action.equals(Action.DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
            // The OVERWRITE extra becomes requestDownload's forceUpdate.
            final boolean force = intent.getBooleanExtra(IntentKey.OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(IntentKey.AUTOPLAY, false);
            requestDownload(fromUri, force, autoplay);
        } else if (action.equals(Action.DELETE)) {
            final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
            deleteItem(fromUri);
        }
        // The system does not restart the service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Service message interface
     */
    public interface Action {
        String START = "com.example.player.Nancy.Aajram2018.AudioCache.action.START";
        String LOAD_CACHE = "com.example.player.Nancy.Aajram2018.AudioCache.action.LOAD_CACHE";
        String SAVE_CACHE = "com.example.player.Nancy.Aajram2018.AudioCache.action.SAVE_CACHE";
        String DOWNLOAD = "com.example.player.Nancy.Aajram2018.AudioCache.action.DOWNLOAD";
        String DELETE = "com.example.player.Nancy.Aajram2018.AudioCache.action.DELETE";
        String SET_ITEM = "com.example.player.Nancy.Aajram2018.AudioCache.action.SET_ITEM";
    }

    /**
     * Service broadcast interface
     */
    public interface BroadcastAction {
        /**
         * Every outgoing broadcast action is this prefix plus its name.
         */
        String BASE = "com.example.player.Nancy.Aajram2018.AudioCache.broadcast.";
        String LOADED = BASE + "LOADED";
        String DOWNLOADED = BASE + "DOWNLOADED";
        String DOWNLOADING = BASE + "DOWNLOADING";
        String ALREADY_IN_CACHE = BASE + "ALREADY_IN_CACHE";
        String SAVED = BASE + "SAVED";
        String CANCELLED = BASE + "CANCELLED";
        String ERROR = BASE + "ERROR";
        String STATUS_CHANGE = BASE + "STATUS_CHANGE";
        String DELETED = BASE + "DELETED";
    }

    /**
     * Service intent interface
     */
    public interface IntentKey {
        /**
         * The same keys are read back from the downloader, saver and loader broadcasts, so those
         * services must use them too.
         */
        String NAMESPACE = "com.example.player.Nancy.Aajram2018.extra.";
        String AUDIO_CACHE = NAMESPACE + "AUDIO_CACHE";
        String FILENAME = NAMESPACE + "FILENAME";
        String FILE = NAMESPACE + "FILE";
        String FROM_URI = NAMESPACE + "FROM_URI";
        String TO_PATH = NAMESPACE + "TO_PATH";
        String ERROR_MESSAGE = NAMESPACE + "ERROR_MESSAGE";
        String UNACCEPTABLE_MIME_TYPES = NAMESPACE + "UNACCEPTABLE_MIME_TYPES";
        String ACCEPT_HEADER = NAMESPACE + "ACCEPT_HEADER";
        String OVERWRITE = NAMESPACE + "OVERWRITE";
        String AUTOPLAY = NAMESPACE + "AUTOPLAY";
        String STATUS = NAMESPACE + "STATUS";
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and this service's own DOWNLOADING,
     * DOWNLOADED and ERROR broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                // Reports for URLs not in the current map are dropped, for example after another
                // cache file has been loaded.
                if(!cacheMap.containsItem(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(IntentKey.TO_PATH);
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                broadcastStartDownload(fromUri, toPath);
            }
            if ("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if(!cacheMap.containsItem(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(IntentKey.TO_PATH);
                cacheMap.setItemDownloaded(fromUri, true);
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra(IntentKey.AUTOPLAY, false);
                broadcastFinishDownload(fromUri, toPath, autoplay);
            } else if ("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if(!cacheMap.containsItem(fromUri)) {
                    return;
                }
                // Only the item status changes here; broadcastCancelled is not used, since it
                // carries a cache file name.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
            } else if ("com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }
                if(!cacheMap.containsItem(fromUri)) {
                    return;
                }
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra(IntentKey.ERROR_MESSAGE);
                // A non-empty message is forwarded through broadcastDownloadError; otherwise the
                // generic error broadcast is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastDownloadError(errorMessage);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Each outcome for the pending save file, whether SAVED, CANCELLED or ERROR, clears the save
     * state and starts any queued load, so a switch goes ahead even if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                // A null name or a report for any file other than the pending one is ignored.
                if (file == null || !file.equals(pendingSaveFilename)) {
                    return; //not the file we're waiting for
                }
                broadcastCacheSaved(file);
                saving = false;
                pendingSaveFilename = "";
                // The queue is drained once per finished save; startLoad also skips the file if
                // its load is already pending.
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            } else if ("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                if (file == null || !file.equals(pendingSaveFilename)) {
                    return; //not the file we're waiting for
                }
                broadcastCancelled(file);
                saving = false;
                pendingSaveFilename = "";
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    //still need to load
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            } else if ("com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                if (file == null || !file.equals(pendingSaveFilename)) {
                    return; //not the file we're waiting for
                }
                broadcastError();
                saving = false;
                pendingSaveFilename = "";
                if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                    //still need to load
                    startLoad(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * On LOADED the parcelled map becomes cacheMap and loadedFilename is updated; the map held
     * before is discarded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                if (file == null || !file.equals(pendingLoadFilename)) {
                    return; //not the file we're waiting for
                }
                loadedFilename = file;
                // The broadcast must carry the map as an AudioCacheMap parcelable under
                // AUDIO_CACHE.
                cacheMap = (AudioCacheMap) intent.getParcelableExtra(IntentKey.AUDIO_CACHE);
                if (file.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
                cacheMap.setStatusListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                        broadcastStatusChange(fromUri, status);
                        if (statusListener != null) {
                            statusListener.onStatusChanged(fromUri, status);
                        }
                    }
                });
                // Sent after the listener is installed, so status changes made in response to
                // LOADED are forwarded.
                broadcastCacheLoaded(file);
                loading = false;
                pendingLoadFilename = "";
            } else if ("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                if (file == null || !file.equals(pendingLoadFilename)) {
                    return; //not the file we're waiting for
                }
                // On CANCELLED or ERROR cacheMap and loadedFilename keep their previous values;
                // only the load state is cleared.
                broadcastCancelled(file);
                loading = false;
                pendingLoadFilename = "";
            } else if ("com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(IntentKey.FILENAME);
                if (file == null || !file.equals(pendingLoadFilename)) {
                    return; //not the file we're waiting for
                }
                broadcastError();
                loading = false;
                pendingLoadFilename = "";
            }
        }
    }
}
