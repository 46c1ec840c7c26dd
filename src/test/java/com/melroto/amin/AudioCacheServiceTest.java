/*
 * Robolectric tests of AudioCacheService, which keeps track of downloaded URIs, through the
 * actions it accepts and the methods a bound caller uses. setUp serves 20000 zero bytes as audio
 * and an HTML page on local ports, records the service's local broadcasts, and creates and binds
 * the service. start delivers an action and runs every IntentService it queues, such as the
 * downloader, saver and loader. Each test checks the order of broadcasts, then the files and cache
 * maps left behind.
 */
package com.melroto.amin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final byte[] AUDIO = new byte[20000];
    private static final String EXTRA = "com.melroto.amin.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer audioServer;
    private HttpServer htmlServer;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception
    {
        audioServer = Host.serve("audio/mpeg", AUDIO);
        htmlServer = Host.serve("text/html; charset=utf-8", "<html>no</html>".getBytes("UTF-8"));
        // The seven actions are recorded in order of arrival, and the tests compare them by their
        // last name segment.
        broadcasts = Host.record(cache("DOWNLOADING"), cache("DOWNLOADED"), cache("ALREADY_IN_CACHE"),
                cache("DELETED"), cache("ERROR"), cache("SAVED"), cache("LOADED"));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        audioServer.stop(0);
        htmlServer.stop(0);
    }

    private static String cache(final String broadcast)
    {
        return "com.melroto.amin.AudioCache.broadcast." + broadcast;
    }

    /**
     * The service as a bound caller gets it.
     */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(final ServiceController<AudioCacheService> controller)
    {
        // Casts onBind's result back to ServiceBinder, so the tests call the same instance that
        // handles the start commands.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private static String url(final HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    /**
     * Delivers an AudioCache action to the service, then runs the services it starts.
     */
    private void start(final String action, final String extra, final String value) throws Exception
    {
        controller.withIntent(new Intent("com.melroto.amin.AudioCache.action." + action).putExtra(EXTRA + extra, value))
                .startCommand(0, 1);
        Host.runStartedServices();
    }

    @Test
    public void downloadFillsTheCacheAndDeleteEmptiesIt() throws Exception
    {
        final int[] progressShown = new int[1];
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final IntentFilter progress = new IntentFilter("com.melroto.amin.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the download notification at each PROGRESS broadcast, so progressShown ends up
        // holding the progress of the last one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressShown[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progress);
        final String uri = url(audioServer);

        start("DOWNLOAD", "FROM_URI", uri);
        final String path = service.getFilePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.hasCachedEntry(uri));
        assertEquals(AUDIO.length, progressShown[0]);

        // A second download of a cached URI broadcasts only ALREADY_IN_CACHE, with no new
        // DOWNLOADING.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), Host.actions(broadcasts));
        // Nothing is downloading, so the foreground notification stays down.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        start("DELETE", "FROM_URI", uri);
        // Deleting finishes off the main thread, so the test waits for the fourth broadcast.
        Host.await(() -> broadcasts.size() == 4);
        assertEquals("DELETED", Host.actions(broadcasts).get(3));
        assertFalse(new File(path).exists());
        // The URI stays tracked after the delete, back in state READY and not merged.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertFalse(service.getCacheItem(uri).merged);
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception
    {
        final String uri = url(htmlServer);

        start("DOWNLOAD", "FROM_URI", uri);
        // The HTML answer still starts a download but ends in ERROR. The URI stays tracked with
        // state ERROR, and no file exists at its path.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception
    {
        final String uri = url(audioServer);
        start("DOWNLOAD", "FROM_URI", uri);
        final String path = service.getFilePath(uri);

        start("SAVE_CACHE", "FILENAME", "songs.cache");
        assertTrue(app.getFileStreamPath("songs.cache").exists());
        // Nothing changed since, so ONLY_IF_CHANGED starts no saver.
        controller.withIntent(new Intent("com.melroto.amin.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "songs.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        // getNextStartedService removes the intent it returns, so null here means this command
        // queued no saver.
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while the saver writes stays unsaved once SAVED arrives.
        controller.withIntent(new Intent("com.melroto.amin.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "songs.cache")).startCommand(0, 3);
        // Advances Robolectric's clock by one millisecond, so this save and the change below do
        // not share a timestamp.
        SystemClock.sleep(1);
        // The saver is run by hand rather than through Host. That places the status change below
        // after the saver writes but before idle delivers its SAVED broadcast.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        service.setStatus("http://127.0.0.1/other.mp3", CacheItem.CacheState.READY);
        Host.idle();
        controller.withIntent(new Intent("com.melroto.amin.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "songs.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 4);
        // The change made after the save still counts as unsaved, so ONLY_IF_CHANGED now queues a
        // saver. That intent is taken off the queue here and never run, so no third SAVED follows.
        assertNotNull(shadowOf(app).getNextStartedService());

        // A new process: no map registered, a new service whose active map tracks another URI.
        AudioCacheService.putCacheMap("songs.cache", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        service.setStatus("http://127.0.0.1/other.mp3", CacheItem.CacheState.READY);
        // Loading merges the file into the active map: the saved URI returns with the same path,
        // and other.mp3 stays tracked.
        start("LOAD_CACHE", "FILENAME", "songs.cache");
        assertTrue(service.hasCachedEntry(uri));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.isTracked("http://127.0.0.1/other.mp3"));

        start("LOAD_CACHE", "FILENAME", "missing.cache");
        // Each save that runs broadcasts SAVED once, and a missing cache file broadcasts ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED", "SAVED", "LOADED", "ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void mergeAndDeleteFoldsACacheFileIntoTheCurrentOne() throws Exception
    {
        // one.mp3 is saved into old.cache. The service then switches to current.cache and tracks
        // two.mp3 there.
        service.setStatus("http://127.0.0.1/one.mp3", CacheItem.CacheState.READY);
        start("SAVE_CACHE", "FILENAME", "old.cache");
        service.selectCache("current.cache", false);
        service.setStatus("http://127.0.0.1/two.mp3", CacheItem.CacheState.READY);

        // The loader is started directly with MERGE_AND_DELETE. The assertions below show that it
        // merges old.cache into the active map, deletes the file, marks its name not found and
        // drops its registered map.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();
        // The file is deleted off the main thread, so the test waits for it to disappear.
        Host.await(() -> !app.getFileStreamPath("old.cache").exists());
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.cache"));
        assertTrue(service.isTracked("http://127.0.0.1/one.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1/two.mp3"));
        assertTrue(AudioCacheService.getCacheMap("current.cache").isTracked("http://127.0.0.1/one.mp3"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        final String uri = url(audioServer);
        service.selectCache("first.cache", false);
        // The download is queued while first.cache is active, and it runs only after the service
        // has switched to second.cache.
        service.download(uri);
        service.selectCache("second.cache", false);

        Host.runStartedServices();
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
        // The finished download is recorded in first.cache, not in the now active map, which never
        // tracks the URI.
        assertFalse(service.isTracked(uri));
        // A separate map read straight from the file shows what was saved there.
        final AudioCacheMap first = new AudioCacheMap(null);
        first.load(app, "first.cache");
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(uri).state);
        assertTrue(new File(first.getFilePath(uri)).exists());
    }

    @Test
    public void boundCallersChangeTheActiveMap()
    {
        final List<Intent> changes = Host.record(cache("STATUS_CHANGE"));
        final String uri = "http://127.0.0.1/one.mp3";

        // QUEUED makes the URI tracked but not a cached entry. Setting merged alone makes
        // hasCachedEntry true without any file, so the path stays "".
        service.setStatus(uri, CacheItem.CacheState.QUEUED);
        service.setProgress2(uri, 40);
        assertTrue(service.isTracked(uri));
        assertFalse(service.hasCachedEntry(uri));
        service.setMerged(uri, true);
        assertTrue(service.hasCachedEntry(uri));
        assertEquals(40, service.getCacheItem(uri).progress);
        assertEquals("", service.getFilePath(uri));
        // The STATUS_CHANGE broadcast goes through the main looper and arrives only after idle.
        Host.idle();
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
