/*
 * Holds one URI's download state, merge flag, progress and path. The fields are volatile, so a
 * write on one thread is seen by reads on others. path starts as "", which the length checks in
 * AudioCacheMap.mergeFrom rely on.
 */
package com.melroto.amin;

/**
 * The cache state of one URI.
 */
public class CacheItem
{
    public enum CacheState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public volatile CacheState state = CacheState.READY;
    public volatile boolean merged;
    public volatile int progress;
    public volatile String path = "";

    /**
     * An untracked item: READY, not merged, no path.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
