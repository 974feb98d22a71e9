package com.quavotix.mourad;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of one audio file, kept under its URL.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /**
     * True once the file is downloaded into the cache directory.
     */
    public boolean cached;
    public int progress;
    /**
     * Name of the file inside the cache directory; "" when none was given yet.
     */
    public String fileName = "";

    /**
     * A new item: no file, not cached, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
