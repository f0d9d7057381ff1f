package com.renverix.Taylor.Swift;

import android.app.PendingIntent;

/**
 * The audio cache: downloads audio URIs into cache files and keeps their items in the map of the
 * current cache file.
 */
public interface AudioCacheManager {

    /** Makes the named cache file current, saving the one before and loading this one. */
    void setCurrentFile(String filename);

    /**
     * Downloads the URI into the cache unless it is there already (or force is set); playIntent is
     * sent when the file is in the cache and autoPlay is set. False when nothing was scheduled.
     */
    boolean download(String audioURI, boolean force, boolean autoPlay, PendingIntent playIntent);

    boolean enqueueDownload(String audioURI);

    void cancelDownload(String audioURI);

    /** Deletes the cached file of the URI and resets its item. */
    boolean deleteCachedFile(String audioURI);

    /** Merges the named cache file into the current one, then deletes the file. */
    void mergeAndDeleteFile(String filename);

    void setItemStatus(String audioURI, CacheItem.Status status);

    void setItemFlag(String audioURI, boolean flag);

    void setItemProgress(String audioURI, int progress);

    void setItemProgressAndStatus(String audioURI, int progress, CacheItem.Status status);

    CacheItem getItem(String audioURI);

    /** Whether the current map holds an item for the URI. */
    boolean isLoaded(String audioURI);

    /** Whether the URI's file is marked as in the cache. */
    boolean isCached(String audioURI);

    String getCacheDirectory();

    String getFilePath(String audioURI);

    String getPartialPath(String audioURI);
}
