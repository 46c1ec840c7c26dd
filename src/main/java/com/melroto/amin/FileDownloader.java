/*
 * Downloads one file per request on the IntentService worker thread, so queued requests run one
 * after another. Every step of the download is announced by local broadcast, and each broadcast
 * copies the request's extras, so receivers can tell downloads apart by FROM_URI or TO_PATH. The
 * Downloader's callbacks run on this same worker thread.
 */
package com.melroto.amin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one FROM_URI into TO_PATH at a time, off the main thread, through Downloader. Each of
 * its broadcasts, DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, carries the start intent's
 * extras.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent before the connection is opened, so receivers hear DOWNLOADING even for downloads
        // that fail at once.
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
        new Downloader(intent.getStringExtra("com.melroto.amin.extra.FROM_URI"),
                intent.getStringExtra("com.melroto.amin.extra.TO_PATH"),
                intent.getStringExtra("com.melroto.amin.extra.ACCEPT_HEADER"),
                intent.getStringArrayListExtra("com.melroto.amin.extra.UNACCEPTABLE_MIME_TYPES"),
                new Downloader.DownloadListener()
                {
                    @Override
                    public void onLoaded(final LoadedResult lr)
                    {
                        broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
                    }

                    @Override
                    public void onError(final String html, final int errorType)
                    {
                        // ERROR_MESSAGE holds the response body for -1 and -3, or the exception
                        // message for -2. The error type itself is not forwarded.
                        broadcastManager.sendBroadcast(broadcast("ERROR", intent)
                                .putExtra("com.melroto.amin.extra.ERROR_MESSAGE", html));
                    }

                    @Override
                    public void onProgress(final long progressBytes, final long totalBytes)
                    {
                        // One broadcast per chunk read. TOTAL_BYTES is -1 when the server sent no
                        // length.
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra("com.melroto.amin.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.melroto.amin.extra.TOTAL_BYTES", totalBytes));
                    }
                }).download();
    }

    private static Intent broadcast(final String name, final Intent intent)
    {
        final Intent broadcast = new Intent("com.melroto.amin.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied onto every broadcast, and the extras added by the callers
        // come on top.
        broadcast.putExtras(intent);
        return broadcast;
    }
}
