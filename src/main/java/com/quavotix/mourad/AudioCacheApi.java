/*
 * Operations over an audio cache keyed by string: starting or queuing a download, deleting a
 * cached file, querying an item's state, path and file name, and setting its status, cached flag
 * and progress.
 */
package com.quavotix.mourad;

/**
 * The operations that AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    boolean download(String key, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean enqueueDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    void setStatus(String key, CacheItem.Status status);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);
}
