/*
 * Robolectric tests of Audio534721_PlaylistManager, which builds, loads and saves the playlist in
 * response to intents and reports a status that getStatus reads back. handle runs one manager
 * instance per intent, delivers its broadcasts and returns the status it left. setUp clears the
 * static current playlist and records the five broadcast actions the manager sends.
 */
package com.melroto.amin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = Audio534721_PlaylistManager.getActionPrefix();
	private static final String EXTRA = Audio534721_PlaylistManager.EXTRA_KEY_PREFIX;

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;


	@Before
	public void setUp() {
		Audio534721_PlaylistManager.setCurrentPlaylist(null);
		broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", Audio534721_PlaylistManager.ERROR);
	}


	private Intent intent(final String action, final String filename) {
		return new Intent(PREFIX + "action." + action, null, app, Audio534721_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}


	private Intent expandIntent(final String filename) {
		// Names the four resource arrays to expand from and asks for a save once expansion ends.
		return intent("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(Audio534721_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPAND, true);
	}


	/**
	 * Hands the intent to a new manager as Android does, and gives the status it leaves.
	 */
	private PlaylistStatus handle(final Intent intent) {
		// destroy follows handleIntent so each intent meets a new manager. The idle then delivers
		// the broadcasts sent during the run.
		Robolectric.buildIntentService(Audio534721_PlaylistManager.class, intent).create().handleIntent().destroy();
		Host.idle();
		return Audio534721_PlaylistManager.getStatus(app);
	}


	private static List<String> titles(final Playlist playlist) {
		final List<String> result = new ArrayList<>();
		for (final AudioItem item : playlist.items) {
			result.add(item.title);
		}
		return result;
	}


	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() {
		final Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder("p1", "Mine");
		// The template supplies the id, name and kind. Expansion keeps them and adds the resource
		// items.
		template.kind = "radio";
		Audio534721_PlaylistManager.setCurrentPlaylist(template.build());

		assertEquals(PlaylistStatus.SAVED, handle(expandIntent("saved.playlist")));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
		assertTrue(app.getFileStreamPath("saved.playlist").exists());
		// Expansion hands this very playlist object to AudioService.
		assertSame(Audio534721_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

		Audio534721_PlaylistManager.setCurrentPlaylist(null);
		// A file saved a moment ago loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, handle(Audio534721_PlaylistManager.createLoadIntent(app, "saved.playlist")));
		assertEquals("PLAYLIST_LOADED", Host.actions(broadcasts).get(2));
		final Playlist loaded = Audio534721_PlaylistManager.getCurrentPlaylist();
		// The loaded items follow the resource titles, and the second file URL shows the item
		// order survived the round trip.
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(loaded));
		assertEquals("http://localhost:8000/track2.mp3", loaded.items.get(1).file);
		assertEquals("p1 Mine radio", loaded.id + " " + loaded.name + " " + loaded.kind);
	}


	@Test
	public void loadReportsStaleMissingUnnamedAndUnreadableFiles() throws Exception {
		Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Mine").build());
		handle(intent("SAVE", "old.playlist"));
		// Backdating the file by 25 hours makes the next load report STALE instead of FRESH.
		app.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		broadcasts.clear();

		assertEquals(PlaylistStatus.STALE, handle(intent("LOAD", "old.playlist")));
		assertEquals(PlaylistStatus.NOT_FOUND, handle(intent("LOAD", "missing.playlist")));
		// An empty filename is an error, reported by the ERROR broadcast instead of
		// PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", "")));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), Host.actions(broadcasts));
		// The NOT_LOADED broadcast carries the status name, here STALE.
		assertEquals("STALE", broadcasts.get(0).getStringExtra(Audio534721_PlaylistManager.EXTRA_KEY_STATUS));

		// Content that is no playlist leaves the loader in ERROR and the status at LOADING.
		try (FileOutputStream out = app.openFileOutput("bad.playlist", 0)) {
			// readUTF reads the first two bytes as a length of 1, finds no third byte and fails
			// with EOFException, which load turns into state ERROR.
			out.write(new byte[] {0, 1});
		}
		assertEquals(PlaylistStatus.LOADING, handle(Audio534721_PlaylistManager.createLoadIntent(app, "bad.playlist")));
		assertEquals("PLAYLIST_NOT_LOADED", Host.actions(broadcasts).get(3));
		// A status left at LOADING keeps isLoadingOrExpanding true, while the other two checks
		// stay false.
		assertTrue(Audio534721_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audio534721_PlaylistManager.isExpanding(app));
		assertFalse(Audio534721_PlaylistManager.isSavingOrExpanding(app));
	}


	@Test
	public void expandAndSaveNeedAPlaylistAndSaveAName() {
		// With no current playlist, both expand and save fail.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent("x.playlist")));
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "x.playlist")));
		Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Mine").build());
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", null)));
		assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(broadcasts));
		// None of the failed saves created the file. The last save, with both a playlist and a
		// name, succeeds.
		assertFalse(app.getFileStreamPath("x.playlist").exists());
		assertEquals(PlaylistStatus.SAVED, handle(intent("SAVE", "x.playlist")));
	}


	@Test
	public void cancelStopsLoadAndExpand() {
		Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Mine").build());
		final Audio534721_PlaylistManager manager = Robolectric.buildIntentService(Audio534721_PlaylistManager.class).create().get();
		// The cancel sent through onStartCommand stays in force for both intents handled after it,
		// so neither the load nor the expand completes.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);

		manager.onHandleIntent(intent("LOAD", "any.playlist"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio534721_PlaylistManager.getStatus(app));
		manager.onHandleIntent(expandIntent("any.playlist"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio534721_PlaylistManager.getStatus(app));
		Host.idle();
		// Each cancelled run broadcasts ERROR.
		assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
	}
}
