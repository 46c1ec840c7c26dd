/*
 * Loads a saved audio cache map from a private file on the service's worker thread and announces
 * the result by local broadcast. A fresh map is filled by AudioCacheMap.load and handed to
 * AudioCacheService only when loading succeeded, so a failed read never replaces a registered map.
 * Exactly one broadcast is sent per request, whatever the outcome.
 */
package com.melroto.amin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.melroto.amin.extra.FILENAME");
        // Loading goes into a new map, so entries read before a failure are thrown away with it.
        final AudioCacheMap map = new AudioCacheMap(null);
        String result = "LOADED";
        try
        {
            map.load(this, filename);
            // Reached only when load returned normally. Every failure skips this registration.
            AudioCacheService.putCacheMap(filename, map);
        }
        catch (final FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it must be caught before the general
            // case to get its own result name.
            result = "FILE_NOT_FOUND";
        }
        catch (final IOException | RuntimeException e)
        {
            // Covers a truncated file (EOFException) and an unknown state name
            // (IllegalArgumentException from valueOf).
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.melroto.amin.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melroto.amin.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag of the request is passed through unchanged, and false when it
        // was absent, so a receiver knows what was asked.
        broadcast.putExtra("com.melroto.amin.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melroto.amin.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
