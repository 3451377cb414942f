package com.calvira.djsiulakimilakuoffline;

/**
 * The offline state of one track: where its file is, whether that file is a complete copy, and
 * how its download stands.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A new item has no file, is not cached, is READY and has no progress.
     */
    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /** An item that is not in any cache. */
    public static CacheItem empty()
    {
        // Each call makes a new instance, so a caller may change the one it gets.
        return new CacheItem();
    }
}
