package com.calvira.djsiulakimilakuoffline;

/**
 * What a player asks of the bound AudioCacheService.
 */
public interface AudioCacheCallback {
    /**
     * Picks, by file name, the cache file that the service treats as current.
     */
    void setCurrent(String currentFName);

    boolean isCached(String key);

    boolean downloadItem(String key);

    boolean deleteItem(String key);
}
