/*
 * Saves a map that is already in memory to disk on the service's worker thread, and runs as a
 * foreground service while it does. The map is looked up in AudioCacheService by file name, and
 * the file name is sent back in the result broadcast. notification is shared with
 * AudioCacheUpdater, so both show the same foreground notification id.
 */
package com.melroto.amin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, in the foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(final Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Called before any work, so the service is in the foreground for the whole save. When the
        // IntentService stops after handling its intents, foreground mode ends with it.
        startForeground(R.id.audio_cache_notification, notification(this));
        final String filename = intent.getStringExtra("com.melroto.amin.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR and becomes SAVED only after save returns. A file name with
        // no registered map therefore reports ERROR without writing anything.
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.melroto.amin.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melroto.amin.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
