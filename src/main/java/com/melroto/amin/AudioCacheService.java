/*
 * Keeps an in-memory map of audio cache items keyed by source URI and drives separate worker
 * services that download, save, load and update those items, reacting to their local broadcasts.
 * onStartCommand and the public methods start work: enqueueDownload reserves a path, starts the
 * downloader, marks the URI pending and raises activeDownloads, which holds a foreground
 * notification. The four receivers registered in onCreate update item state, count finished
 * downloads back down and, at zero, save if changed and leave the foreground. Saves and loads go
 * through startSave and startLoad, which use savingFile and loadingFile to skip a repeat request
 * for a file already in flight. Status changes stamp lastChangeTime, and isChangedSinceSave
 * compares it with lastSaveTime to decide whether a save is needed.
 */
package com.melroto.amin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader; that interface's StatusListener type is used both for the outside
 * listener field and for statusCallback, which every map attached here reports to.
 */
public class AudioCacheService extends Service
        implements PlaylistLoader
{

    /**
     * All setup happens in field initializers and onCreate; the constructor adds nothing.
     */
    public AudioCacheService()
    {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * The four receivers are created and registered once in onCreate and set back to null after
     * unregistering in onDestroy; the null checks in both methods rely on that pairing.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Every broadcast helper sends through this manager, so it must be set in onCreate before any
     * of them runs; only receivers registered with the same in-process manager hear these
     * broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download this service started or saw DOWNLOADING for. It is null when empty:
     * every removal path nulls it once the set empties, and isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    /**
     * statusCallback forwards each status change here when this is not null.
     */
    private PlaylistLoader.StatusListener statusListener;

    /**
     * Used both to create the channel and to post progress updates under the foreground
     * notification id.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must match the channel id that getNotificationBuilder passes, or the foreground and
        // progress notifications would target a channel that was never created.
        final String notificationChannel = "audio_cache";

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel(notificationChannel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a map here, so a new one is only built when the
        // field is null or holds the EMPTY_MAP sentinel, which must not be filled.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {

            cacheMap = new AudioCacheMap(deleteCallback);

        }
        // Attaching statusCallback makes each state change the map reports stamp lastChangeTime
        // and go out as a STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null)
        {
            // One filter covers the downloader's five outcomes; FileDownloaderReceiver tells them
            // apart by action.
            final IntentFilter downloaderFilter =
                    new IntentFilter("com.melroto.amin.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melroto.amin.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melroto.amin.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melroto.amin.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melroto.amin.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            // All three saver outcomes are matched against savingFile in AudioCacheSaverReceiver.
            final IntentFilter saverFilter = new  IntentFilter("com.melroto.amin.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melroto.amin.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melroto.amin.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFile means no save is running; startSave rejects empty names, so
                // "" can never equal a real request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Loader outcomes are matched against loadingFile or currentFile in
            // AudioCacheLoaderReceiver.
            final IntentFilter loaderFilter = new  IntentFilter("com.melroto.amin.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melroto.amin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melroto.amin.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melroto.amin.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same rule as savingFile: "" means no load is in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater reports on downloads recorded into a cache file other than the current
            // one; see FileDownloaderReceiver.
            final IntentFilter updaterFilter = new  IntentFilter("com.melroto.amin.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melroto.amin.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melroto.amin.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no broadcast arrives after cacheMap is cleared
        // below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged lets the final save start even if a save of
            // the same file was still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, since startSave needs the map; putCacheMap keeps it
        // reachable in the static cacheMaps for the saver after this service lets go of it.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may live on in cacheMaps, so its callbacks are cut to stop it calling back
            // into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions not listed below fall through to the return without effect; START and SET_ITEM
        // only make sure the service is running.
        final String action = intent.getAction();

        if (action.equals("com.melroto.amin.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.melroto.amin.AudioCache.action.SAVE_CACHE"))
        {
            // Without a FILENAME extra the current file is saved; if both are empty, startSave
            // does nothing.
            String filename = intent.getStringExtra("com.melroto.amin.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            final boolean onlyIfChanged =
                    intent.getBooleanExtra("com.melroto.amin.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED true, the save is skipped unless a change was stamped after the
            // start of the last completed save.
            if (!onlyIfChanged || isChangedSinceSave())
            {
                saveCache(filename);
            }

        }
        else if (action.equals("com.melroto.amin.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE; with both names empty, startLoad ignores the request.
            String filename = intent.getStringExtra("com.melroto.amin.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // The file to load becomes the current one, so the loader's LOADED is taken up.
            currentFile = filename;
            startLoad(filename);
        }
        else if (action.equals("com.melroto.amin.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.melroto.amin.AudioCache.action.DOWNLOAD"))
        {
            // The extras are passed straight to enqueueDownload; OVERWRITE defaults to false, so
            // an entry whose file already exists is reported as ALREADY_IN_CACHE instead of
            // downloaded.
            final String fromUri = intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
            final boolean overwrite =
                    intent.getBooleanExtra("com.melroto.amin.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.melroto.amin.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.melroto.amin.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.melroto.amin.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
            // deleteCache's result is not reported back to the caller of this action.
            deleteCache(fromUri);
        }

        // If the process is killed, the service is not restarted until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Shared by every instance in the process, created on first put. ConcurrentHashMap rejects
     * null keys and values, which is why putCacheMap filters empty names and turns a null map into
     * a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to, "" when none. Downloads carry it as
     * AUDIO_CACHE_FILENAME so receivers can tell whether a broadcast belongs to the file still
     * selected.
     */
    String currentFile = "";
    /**
     * Name of the load in flight, "" when none; startLoad skips a repeat request for the same name
     * until a loader broadcast clears it.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, "" when none; a saver broadcast for any other name is ignored.
     */
    private String savingFile;
    /**
     * A file whose load waits for the running save; each saver outcome starts it and clears it,
     * and startLoad clears it when the same name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * All three are System.currentTimeMillis stamps: lastSaveTime is copied from saveStartTime on
     * SAVED, and lastChangeTime is set by statusCallback and on each handled LOADED.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Saves only currentFile; with currentFile empty, startSave drops the request.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Saves without checking for changes; SAVE_CACHE applies the ONLY_IF_CHANGED test before
     * calling this.
     */
    final void saveCache(final String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map or a save of the same name already in flight. A
     * save of a different name still starts and replaces savingFile, so a SAVED for the earlier
     * name is then ignored and leaves lastSaveTime unchanged.
     */
    private void startSave(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null)
            {
                if (!filename.equals(savingFile))
                {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the file name before the saver starts, so
                    // getCacheMap can return it for that name.
                    putCacheMap(filename, map);
                    intent.putExtra("com.melroto.amin.extra.FILENAME", filename);
                    savingFile = filename;
                    // Stamped here so SAVED can record the start time, not the end, as
                    // lastSaveTime.
                    saveStartTime = System.currentTimeMillis();

                    // ContextCompat calls startForegroundService on API 26 and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);

                }
            }
        }
    }


    /**
     * Loads need no map here; the loader reports by broadcast. A non-merge LOADED is only taken up
     * when its name equals currentFile, which is why LOAD_CACHE sets currentFile before calling
     * this.
     */
    final void startLoad(final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFile))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melroto.amin.extra.FILENAME", filename);
                loadingFile = filename;

                this.startService(intent);

                // Clearing pendingFile keeps the saver receiver from starting the same load a
                // second time when the save ends.
                if (filename.equals(pendingFile))
                {
                    pendingFile = "";
                }

            }
        }
    }

    /**
     * An empty name is ignored; a null map removes the entry for the name instead of storing it.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when no map is stored under the
     * name.
     */
    public static AudioCacheMap getCacheMap(final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A broadcast is handled when its AUDIO_CACHE_FILENAME equals currentFile or the current map
     * tracks the URI. For example, a download queued while currentFile was "a" and finished after
     * a switch to "b" is handled only if "b"'s map tracks that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String filename =
                    intent.getStringExtra("com.melroto.amin.extra.AUDIO_CACHE_FILENAME");
            // Computed once from the file the download was queued for, not the URI.
            final boolean isCurrent = (filename != null && filename.equals(currentFile));

            // DOWNLOADING marks the URI pending so that its later DOWNLOADED, CANCELLED or ERROR
            // counts activeDownloads down; a URI already in the set stays a single entry.
            if ("com.melroto.amin.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri =
                        intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        final String toPath =
                                intent.getStringExtra("com.melroto.amin.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // A DOWNLOADING action matches none of the tests from here on, so it ends after the
            // block above.
            if ("com.melroto.amin.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {

                final String fromUri =
                        intent.getStringExtra("com.melroto.amin.extra.FROM_URI");


                if (fromUri != null && fromUri.length() > 0)
                {

                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        final String toPath =
                                intent.getStringExtra("com.melroto.amin.extra.TO_PATH");

                        // Both calls change the item; a status change reported through
                        // statusCallback stamps lastChangeTime so that the save at zero active
                        // downloads writes it.
                        cacheMap.setMerged(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean shouldAutoplay =
                                intent.getBooleanExtra("com.melroto.amin.extra.AUTOPLAY", false);
                        // The PendingIntent from enqueueDownload travels through the downloader's
                        // extras; a cancelled one is skipped without affecting the rest of the
                        // handling.
                        if (shouldAutoplay)
                        {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.melroto.amin.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex)
                                {
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads below, since after
                        // removal isPending would return false.
                        boolean wasActiveDownload = (isCurrent || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only a download that was current or pending counts down, and the value
                        // is clamped at zero. When it reaches zero the changed cache is saved and
                        // stopForeground(true) also removes the notification.
                        if (wasActiveDownload)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued for another cache file is handed to AudioCacheUpdater to
                    // record in that file. This runs even when the block above handled the URI for
                    // the current map, and needs a non-empty file name, URI and path.
                    if (!isCurrent)
                    {
                        final String toPath =
                                intent.getStringExtra("com.melroto.amin.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            final Intent updaterIntent =
                                    new Intent("com.melroto.amin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                            AudioCacheUpdater.class);


                            // Every extra of the downloader broadcast is copied first, then the
                            // file name, KEY and PATH are set on top.
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.melroto.amin.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.melroto.amin.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.melroto.amin.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }
                    }
                }

            }

            else if ("com.melroto.amin.FileDownloader.broadcast.PROGRESS".equals(action))
            {

                final String fromUri =
                        intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        // Missing byte counts read as 0. The bar is determinate: for example
                        // 2,500,000 of 10,000,000 bytes shows a quarter.
                        final long progressBytes =
                                intent.getLongExtra("com.melroto.amin.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                                intent.getLongExtra("com.melroto.amin.extra.TOTAL_BYTES", 0);
                        final String toPath =
                                intent.getStringExtra("com.melroto.amin.extra.TO_PATH");

                        // Strip off the folder to get just the file name.
                        String downloadingFile = "";
                        // For "/music/cache/a1.mp3" this gives "a1.mp3"; a backslash is only tried
                        // when no slash exists, and a path with neither is shown whole.
                        if (toPath != null)
                        {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                            {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0)
                            {
                                downloadingFile = toPath.substring(pos + 1);
                            } else
                            {
                                downloadingFile = toPath;
                            }
                        }

                        // The builder is shared, so this text stays on it until enqueueDownload
                        // resets it to "" for the next startForeground.
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadingFile)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so each progress update replaces
                        // that notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }

                }
            }

            else if ("com.melroto.amin.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED sends no broadcast of its own; listeners see it through the status
                // change that setState reports.
                final String fromUri =
                        intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                    // The state is set for any handled URI, but the counter below only moves for a
                    // current or pending one.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    }
                }
            }

            else if ("com.melroto.amin.FileDownloader.broadcast.ERROR".equals(action))
            {
                // ERROR sets the state, then reports either the downloader's message or a plain
                // error without one.
                final String fromUri =
                        intent.getStringExtra("com.melroto.amin.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.isTracked(fromUri))
                    {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String msg =
                                intent.getStringExtra("com.melroto.amin.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0)
                        {
                            // This error intent carries only ERROR_MESSAGE, while broadcastError
                            // sends FILE "" and no message.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melroto.amin.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melroto.amin.extra.ERROR_MESSAGE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                        {
                            broadcastError();
                        }
                        // Same countdown as DOWNLOADED and CANCELLED, so a failed download still
                        // releases its share of the foreground notification.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a broadcast whose FILENAME equals savingFile is handled. Each of the three outcomes
     * clears savingFile and starts any pending load, but only SAVED moves lastSaveTime, so after a
     * cancel or error the cache still reads as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.melroto.amin.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // The save counts from when it started: a change made while the saver was
                    // writing stays unsaved; see isChangedSinceSave.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";

                    // The queued load runs only after the save ends; startLoad also clears
                    // pendingFile when the names match, and the clear here covers the rest.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.melroto.amin.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime alone, so the next saveIfChanged tries
                // again.
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.melroto.amin.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Errors are reported without the file name or a message.
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Makes the map registered for filename current. With none registered, an empty map is
     * registered and a load is started, which a later LOADED picks up. When discardCurrent is true
     * and the maps differ, the found map first takes in the previous current map through
     * mergeFrom.
     */
    final void selectCache(final String filename, final boolean discardCurrent)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            // startLoad skips this if a load of the same name is already in flight.
            startLoad(filename);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            if (discardCurrent && cacheMap != null && map != cacheMap)
            {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * LOADED, CANCELLED and the error outcomes are matched by name; MERGE_AND_DELETE requests take
     * a separate path and never clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.melroto.amin.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // With MERGE_AND_DELETE a loaded file other than the current one is folded
                    // into the current cache and then removed.
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.melroto.amin.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        if (!filename.equals(currentFile))
                        {
                            // Only a map already registered under the loaded name can be merged;
                            // without one nothing further happens for this broadcast.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusCallback;
                                    if (map != cacheMap && cacheMap != null)
                                    {
                                        // The loaded map takes in the current map's entries, then
                                        // stands in for it as the current map.
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The merged map is registered under currentFile, so later
                                    // saves of the current file write the merged result.
                                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File mergedFile = getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();

                                if (mergedFile.exists())
                                {
                                    // The delete runs as an async task; its result is not acted
                                    // on.
                                    final FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                                            {
                                                @Override
                                                public void onResult(final boolean success)
                                                {
                                                }
                                            });
                                    deleteTask.execute(mergedPath);
                                }

                                // Marking the name lets isMarkedNotFound report it as gone after
                                // the merge.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    // The merged name's entry is dropped from the shared registry;
                                    // the merged map now lives under currentFile.
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamped so the next saveIfChanged writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);

                            }
                        }
                    }
                    else
                    {
                        // A plain LOADED is used only for the file still current; one for a file
                        // that stopped being current is dropped.
                        if (filename.equals(currentFile))
                        {
                            // selectCache takes the map registered for the name; if none is
                            // registered it creates an empty one and starts another load.
                            selectCache(filename, true);
                            if (filename.equals(pendingFile))
                            {
                                pendingFile = "";
                            }

                            // Stamping here means the next saveIfChanged rewrites the file even
                            // with no edits since the load.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.melroto.amin.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel of the load in flight is reported, and it frees loadingFile for
                // another request.
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.melroto.amin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge request a missing file is only marked not found, with no broadcast;
                // for a normal load it is reported as an error.
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.melroto.amin.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.melroto.amin.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors during a merge request are not reported.
                final String filename =
                        intent.getStringExtra("com.melroto.amin.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.melroto.amin.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED work started for downloads that belong to another
     * cache file; KEY is the source URI and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.melroto.amin.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key =
                        intent.getStringExtra("com.melroto.amin.extra.KEY");
                if (key != null && key.length() > 0)
                {

                    final String filePath =
                            intent.getStringExtra("com.melroto.amin.extra.PATH");

                    // Autoplay is fired here for downloads recorded through the updater, using the
                    // extras copied from the downloader broadcast.
                    final boolean shouldAutoplay =
                            intent.getBooleanExtra("com.melroto.amin.extra.AUTOPLAY", false);
                    if (shouldAutoplay)
                    {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.melroto.amin.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex)
                            {
                            }
                        }
                    }

                    // Read before removal, as in FileDownloaderReceiver, so the counter moves only
                    // for a URI this service marked pending.
                    boolean wasActiveDownload = isPending(key);

                    if (wasActiveDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Downloads this service is not tracking are still reported.
                        broadcastDownloaded(key, filePath);
                    }

                }
            }
            else if ("com.melroto.amin.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast; it only releases the URI's share of the
                // counter.
                final String key =
                        intent.getStringExtra("com.melroto.amin.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melroto.amin.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // As with CANCELLED, an error only releases the pending URI and its count.
                final String key =
                        intent.getStringExtra("com.melroto.amin.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set lazily; a repeat add keeps one entry, so DOWNLOADING for a URI that
     * enqueueDownload already marked does not duplicate it.
     */
    private void markPending(final String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI, so it returns false before any download is marked.
     */
    final boolean isPending(final String fromUri)
    {
        return (pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Queues without overwrite or autoplay; see enqueueDownload for the return value.
     */
    public final boolean download(String fromUri)
    {
        return enqueueDownload(fromUri, false, false, null);
    }


    /**
     * Built once and shared by startForeground and progress updates, so each caller sets the
     * content text it needs.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts the downloads that hold the foreground notification. Each download that
     * enqueueDownload queues adds one. DOWNLOADED, CANCELLED and ERROR take one off, but only for a
     * URI that was current or pending, and the value is clamped at zero. At zero the cache is
     * saved if it has changed and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Returns true when the URI is already pending, when a cached file already exists and
     * overwrite is false, or when the download is queued. It returns false with no map, an empty
     * URI, or when offline, and changes nothing then.
     */
    public final boolean enqueueDownload(final String fromUri,
                                         final boolean overwrite,
                                         final boolean autoplay,
                                         final PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
        {
            return true;
        }

        if (cacheMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                if (!overwrite && cacheMap.hasCachedEntry(fromUri))
                {
                    final String filePath = cacheMap.getFilePath(fromUri);
                    final File file = new File(filePath);
                    if (file.exists())
                    {
                        // The existing file is reported through ALREADY_IN_CACHE with its path; no
                        // download or notification starts.
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.melroto.amin.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.melroto.amin.extra.FROM_URI", fromUri);
                        intent.putExtra("com.melroto.amin.extra.TO_PATH", filePath);

                        broadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }

                if (ConnectivityUtil.isOnline())
                {
                    // Only a queued download counts. The counter goes up before startForeground, and
                    // the notification stays up until a receiver brings the counter back to zero.
                    activeDownloads++;
                    final Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each queued download calls startForeground with the same id, so the one
                    // notification is refreshed, not duplicated.
                    startForeground(R.id.audio_download_notification, notification);

                    cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                    // Reserve a file path for the download in the map.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The allocated path is stored in the map, and TO_PATH below is read back
                    // through getFilePath.
                    final String cacheFile = cacheMap.allocatePath(fromUri);
                    cacheMap.setPath(fromUri, cacheFile);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melroto.amin.extra.FROM_URI", fromUri);
                    intent.putExtra("com.melroto.amin.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.melroto.amin.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melroto.amin.extra.AUTOPLAY", autoplay);
                    // Stamped with the file current at queue time so receivers can compute
                    // isCurrent after a later switch.
                    intent.putExtra("com.melroto.amin.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melroto.amin.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.melroto.amin.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file shortcut above is skipped.
                    intent.putExtra("com.melroto.amin.extra.OVERWRITE", false);

                    final ArrayList<String> mimes = new ArrayList<>();
                    mimes.add("text/html");
                    intent.putStringArrayListExtra("com.melroto.amin.extra.UNACCEPTABLE_MIME_TYPES", mimes);

                    this.startService(intent);

                    // Marked after the downloader is started; its DOWNLOADING broadcast later adds
                    // the same URI again without effect.
                    markPending(fromUri);
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Returns false without a map, with an empty URI, when offline or without a cached entry;
     * otherwise true, even though a file delete finishes later on a task.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityUtil.isOnline() &&
                cacheMap.hasCachedEntry(fromUri))
        {

            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
                final File file = new File(path);
                if (file.exists())
                {
                    final FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                            {
                                @Override
                                public void onResult(final boolean success)
                                {
                                    // On success the item is unmerged and reset to READY, then
                                    // DELETED is broadcast with the path; failure sends an error
                                    // message naming the path.
                                    if (success)
                                    {
                                        cacheMap.setMerged(fromUri, false);
                                        cacheMap.setState(fromUri,
                                                CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);

                }
                else
                {
                    // A file already gone is reset directly, with no DELETED broadcast.
                    cacheMap.setMerged(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Handed to every AudioCacheMap built here; it is declared above the cacheMap field, so it is
     * already set when that field's initializer runs.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String filename, String filePath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(filename, filePath);
            }
            else
            {
                broadcastErrorMessage(filename,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Each status change the map reports stamps lastChangeTime, goes out as STATUS_CHANGE and is
     * passed to the outside listener when one is set.
     */
    private PlaylistLoader.StatusListener statusCallback = new PlaylistLoader.StatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState newState)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, newState);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, newState);
            }
        }
    };

    /**
     * These accessors delegate to the current map and fall back to CacheItem.empty(), false, "" or
     * no effect when no map is set.
     */
    public final CacheItem getCacheItem(final String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean isTracked(final String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isTracked(fromUri);
        }

        return false;
    }

    public final boolean hasCachedEntry(final String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasCachedEntry(fromUri);
        }

        return false;
    }

    public final void setMerged(final String fromUri, final boolean merged)
    {
        if (cacheMap != null)
        {
            cacheMap.setMerged(fromUri, merged);
        }
    }

    /**
     * Forwards to the current map's setProgress; without a map the call has no effect.
     */
    public final void setProgress2(final String fromUri, final int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(final String fromUri, CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(fromUri, status);
        }
    }

    public final String getFilePath(final String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fromUri);
        }

        return "";
    }


    /**
     * Field initializers run in declaration order, so deleteCallback, declared earlier, is already
     * set when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);


    /**
     * The broadcast helpers all send through the local manager with the DEFAULT category, carrying
     * FROM_URI and TO_PATH or FILENAME as listeners expect.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FROM_URI", fromUri);
        intent.putExtra("com.melroto.amin.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FROM_URI", fromUri);
        intent.putExtra("com.melroto.amin.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastStatusChange(final String source, final CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so a listener can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.melroto.amin.extra.STATUS", status.name());
        intent.putExtra("com.melroto.amin.extra.FILE", source);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FROM_URI", fromUri);
        intent.putExtra("com.melroto.amin.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as "" and no message, while broadcastErrorMessage fills both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String filename, final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.melroto.amin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melroto.amin.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melroto.amin.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave()
    {
        // This is a dirty check on millisecond timestamps. For example, a change at 1500 after a
        // save started at 1200 gives true. lastSaveTime is the start of the last save that
        // SAVED reported, so a change stamped while that save ran still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }



    // Marks a file name as not found in the service's preferences.
    private static void markNotFound(final Context context, final String filename)
    {
        // For a name like "old.cache" the key is "notfound_old.cache" in the "AudioCacheService"
        // preferences; apply writes the change asynchronously.
        if (filename != null && filename.length() > 0)
        {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key markNotFound writes, defaulting to false. The name must not be null; an
     * empty name returns false without reading preferences.
     */
    static boolean isMarkedNotFound(final Context context, final String filename)
    {
        boolean markedNotFound = false;
        if (filename.length() > 0)
        {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                markedNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return markedNotFound;
    }
    
}
