package com.talvalia.anna.Nancy.Aajram2018;

/**
 * A map from URL to CacheItem, with the folder that holds the downloaded files.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUrl);

    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setItemPriority(String fromUrl, int priority);

    void setItemPriorityAndStatus(String fromUrl, int priority, CacheItem.CacheState status);

    void setItemStatus(String fromUrl, CacheItem.CacheState status);

    void setItemPath(String fromUrl, String toPath);

    void setItemDownloaded(String fromUrl, boolean downloaded);

    boolean containsItem(String fromUrl);

    /**
     * True when the item's file has been downloaded.
     */
    boolean isItemCached(String fromUrl);

    CacheItem.CacheState getItemStatus(String fromUrl);

    String getItemPath(String fromUrl);

    /**
     * The URL whose item has the given path, or "".
     */
    String getItemKey(String fromPath);

    /**
     * A path in the cache folder for the file of the URL.
     */
    String generateItemPath(String fromUrl);
}
