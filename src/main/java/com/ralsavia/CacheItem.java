/*
 * A plain mutable record of one cached track's state, file name and size, which package code reads
 * and writes directly; empty() gives a fresh record in state NONE.
 */
package com.ralsavia;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's uri.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * True while the downloaded file is kept in the cache directory.
     */
    boolean saved;
    CacheItemState state = CacheItemState.NONE;
    /**
     * The file's name inside the cache directory; empty until a path is set.
     */
    String fileName = "";
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
