package com.talvalia.anna.Nancy.Aajram2018;

import android.os.Environment;

/**
 * What the download cache may do, going by the state of the shared storage that holds it.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * True when files can be downloaded into or deleted from the cache.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the cached files can be read, so the items downloaded stay so.
     */
    public static boolean isCachingEnabled() {
        return isWritable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued items can be downloaded now.
     */
    public static boolean isAutoDownloadEnabled() {
        return isWritable();
    }
}
