package com.renverix.Taylor.Swift;

/**
 * What the audio cache knows of one URI: the status of its download, whether its file is in the
 * cache (the flag), the download progress and the partial path of its latest download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /** Set while the item's file is in the cache. */
    public boolean flag;
    public int progress;
    public String partialPath = "";

    /** A new item of no map: READY, not cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
