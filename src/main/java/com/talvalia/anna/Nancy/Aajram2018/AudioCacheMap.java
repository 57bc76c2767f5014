/*
 * Keeps each URL's CacheItem in a HashMap guarded by the instance lock, together with the folder
 * downloads go to. The setters create a missing item on first use and tell the StatusListener only
 * when a state really changes. The whole map travels as one binary record: write and the stream
 * constructor share one field order, the cache saver and loader services keep that record in a
 * private file, and the Parcelable methods wrap it in a byte array for Intents.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a map from URL to CacheItem, and the folder its files are downloaded to.
 * The screens' background tasks read and mark it too, so its methods are synchronized.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cachePath;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    /**
     * An empty map whose files go to the app's folder on the shared storage.
     */
    public AudioCacheMap() {
        // The folder is fixed when the map is made, which is why getCachePath and generateItemPath
        // read it without the lock.
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talvalia.anna.Nancy.Aajram2018/cache/audio").getPath();
    }

    /**
     * Reads a map written by write(DataOutputStream).
     */
    public AudioCacheMap(DataInputStream in) throws IOException {
        // Fields come in exactly the order write puts them: folder, item count, then per item URL,
        // path, priority, state name and downloaded flag; changing one side alone breaks every
        // saved file.
        cachePath = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            final String fromUrl = in.readUTF();
            final CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.priority = in.readInt();
            // valueOf throws IllegalArgumentException for a name no CacheState has, which
            // AudioCacheLoader turns into an ERROR broadcast.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            items.put(fromUrl, item);
        }
    }

    /**
     * Synchronized so the count written matches the entries that follow; writeUTF fails with an
     * IOException for a string over 65535 encoded bytes.
     */
    public final synchronized void write(DataOutputStream out) throws IOException {
        out.writeUTF(cachePath);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.priority);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * The item of a URL, added to the map if it has none yet.
     */
    private CacheItem putItem(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUrl, item);
        }
        return item;
    }

    @Override
    public final synchronized CacheItem getItem(String fromUrl) {
        final CacheItem item = items.get(fromUrl);
        // An unknown URL gets a fresh default item that is not stored, so changing it leaves the
        // map alone; a known URL gets the stored object itself.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cachePath;
    }

    @Override
    public final synchronized void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public final synchronized void setItemPriority(String fromUrl, int priority) {
        putItem(fromUrl).priority = priority;
    }

    @Override
    public final synchronized void setItemPriorityAndStatus(String fromUrl, int priority, CacheItem.CacheState status) {
        // Both calls take the lock this method already holds, which Java allows, so the pair runs
        // as one step; only the status change can reach the listener.
        setItemPriority(fromUrl, priority);
        setItemStatus(fromUrl, status);
    }

    @Override
    public final synchronized void setItemStatus(String fromUrl, CacheItem.CacheState status) {
        final CacheItem item = putItem(fromUrl);
        // Setting the same state twice fires nothing: marking READY on an item already READY
        // returns here.
        if (item.state == status) {
            return;
        }
        item.state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUrl, status);
        }
    }

    @Override
    public final synchronized void setItemPath(String fromUrl, String toPath) {
        putItem(fromUrl).path = toPath;
    }

    @Override
    public final synchronized void setItemDownloaded(String fromUrl, boolean downloaded) {
        putItem(fromUrl).downloaded = downloaded;
    }

    @Override
    public final synchronized boolean containsItem(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    @Override
    public final boolean isItemCached(String fromUrl) {
        return getItem(fromUrl).downloaded;
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUrl) {
        return getItem(fromUrl).state;
    }

    @Override
    public final String getItemPath(String fromUrl) {
        return getItem(fromUrl).path;
    }

    @Override
    public final synchronized String getItemKey(String fromPath) {
        // Scans every entry and returns the first URL whose path matches, in HashMap order, so a
        // path shared by two items gives either URL.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(fromPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The same path for the same URL: a name made from the URL, with the URL's file extension.
     */
    @Override
    public final String generateItemPath(String fromUrl) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUrl);
        // nameUUIDFromBytes gives a name-based UUID hashed from the URL's bytes, so one URL always
        // maps to one file name; for example ".../track.mp3" becomes "<uuid>.mp3", and a URL with
        // no extension gives just "<uuid>".
        final String name = UUID.nameUUIDFromBytes(fromUrl.getBytes()).toString();
        return new File(cachePath, extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The listener is not part of the record, so a map rebuilt from a parcel has none.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new AssertionError(e); //writing to memory doesn't fail
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Rebuilds through the stream constructor the byte array writeToParcel wrote, so
                // both sides share one format.
                return new AudioCacheMap(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
