/*
 * Marks one URI as downloaded in a cache file and saves the file. The map registered in
 * AudioCacheService is used when there is one, so the app's map in memory and its listeners see
 * the change. Otherwise the file is read into a new map, or a new empty map is used when there is
 * no file, and the whole map is written back.
 */
package com.melroto.amin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), in the
 * foreground: KEY is downloaded at PATH. Broadcasts SAVED with the start extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        final String filename = intent.getStringExtra("com.melroto.amin.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.melroto.amin.extra.KEY");
        final Intent broadcast = new Intent("com.melroto.amin.AudioCacheUpdater.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            // A registered map is changed in place, so its new entry stays in memory even if the
            // save below fails.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists())
                {
                    map.load(this, filename);
                }
            }
            // Path and merged flag are set before setState, so a status listener told about
            // DOWNLOADED already sees the final path.
            map.setPath(key, intent.getStringExtra("com.melroto.amin.extra.PATH"));
            map.setMerged(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            // SAVED repeats every extra of the request, including KEY, PATH and
            // AUDIO_CACHE_FILENAME.
            broadcast.putExtras(intent);
        }
        catch (final IOException | RuntimeException e)
        {
            broadcast.setAction("com.melroto.amin.AudioCacheUpdater.broadcast.ERROR");
            // ERROR carries only KEY, not the other extras of the request.
            broadcast.putExtra("com.melroto.amin.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
