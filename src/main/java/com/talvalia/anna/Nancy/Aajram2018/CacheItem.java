package com.talvalia.anna.Nancy.Aajram2018;

/**
 * The cache's record of one URL: where its file goes, how it stands and whether it has been downloaded.
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int priority;

    /**
     * The item of a URL the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
