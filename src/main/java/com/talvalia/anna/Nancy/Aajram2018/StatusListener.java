package com.talvalia.anna.Nancy.Aajram2018;

/**
 * Told when the state of a cached URL changes.
 */
public interface StatusListener {
    /**
     * Called with the URL whose state changed and its new state.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
