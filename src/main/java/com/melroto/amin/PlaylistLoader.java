/*
 * Declares only the nested callback that receives a filename and its new cache state.
 */
package com.melroto.amin;

/**
 * Implemented by AudioCacheService. StatusListener hears each state change of a cached URI.
 */
public interface PlaylistLoader
{
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.CacheState newState);
    }
}
