package com.calvira.djsiulakimilakuoffline;

/**
 * Told when the download status of a cached track changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
