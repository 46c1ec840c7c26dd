/*
 * Robolectric tests of the Audio534721 screen working with the playlist manager and downloads. Two
 * local HTTP servers answer with audio bytes and with an HTML page. savePlaylist writes a
 * two-track playlist that points at them, and launch opens the activity. The tests then drive row
 * views, taps and long presses directly, and use Host.await to poll for work that finishes on
 * other threads.
 */
package com.melroto.amin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio534721Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio534721> controller;
	private Audio534721 activity;
	private ListView list;
	private HttpServer audioServer;
	private HttpServer htmlServer;


	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so without this reset a test would start from a playlist
		// left over by an earlier test.
		Audio534721_PlaylistManager.setCurrentPlaylist(null);
		audioServer = Host.serve("audio/mpeg", new byte[1000]);
		htmlServer = Host.serve("text/html", "<html>login first</html>".getBytes("UTF-8"));
	}


	@After
	public void tearDown() {
		controller.destroy();
		audioServer.stop(0);
		htmlServer.stop(0);
	}


	/**
	 * Opens the main screen as the launcher does and runs the services it starts.
	 */
	private void launch() throws Exception {
		controller = Robolectric.buildActivity(Audio534721.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.playlist);
		// Without this step, the playlist the activity asked for would never be built or loaded,
		// because Robolectric does not run started services by itself.
		Host.runStartedServices();
	}


	private CheckedTextView row(final int position) {
		// Builds a new row view from the adapter instead of reading a child of the list, so its
		// text and check mark reflect the adapter's current data.
		return (CheckedTextView) list.getAdapter().getView(position, null, list);
	}


	/**
	 * A saved playlist of a track served as audio and one served as HTML.
	 */
	private void savePlaylist() throws Exception {
		final String[] files = {"http://127.0.0.1:" + audioServer.getAddress().getPort() + "/a.mp3",
				"http://127.0.0.1:" + htmlServer.getAddress().getPort() + "/b.mp3"};
		// The empty track-type array gives both items a track type of "".
		Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "Test")
				.expand(files, new String[] {"Song A", "Song B"}, new String[] {"First", "Second"}, new String[0]).build());
		// The manager's SAVE action writes PLAYLIST_FILE, so the next launch loads these two
		// tracks instead of the resource playlist.
		app.startService(new Intent(Audio534721_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audio534721_PlaylistManager.class)
				.putExtra(Audio534721_PlaylistManager.EXTRA_KEY_PREFIX + "FILENAME", Audio534721.PLAYLIST_FILE));
		Host.runStartedServices();
	}


	private void longPress(final int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
	}


	@Test
	public void firstStartBuildsThePlaylistAndLaterStartsLoadIt() throws Exception {
		// With no saved file, the first launch builds the list from the resource arrays and saves
		// it.
		launch();
		final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		assertEquals(titles[2], row(2).getText().toString());
		assertTrue(app.getFileStreamPath(Audio534721.PLAYLIST_FILE).exists());

		controller.destroy();
		// Clearing the static playlist makes the second launch read the file it just wrote, which
		// is recent enough to count as FRESH.
		Audio534721_PlaylistManager.setCurrentPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.FRESH, Audio534721_PlaylistManager.getStatus(app));
		assertEquals(titles[0], row(0).getText().toString());
	}


	@Test
	public void tapDownloadsTheTrackOrKeepsTheHtmlAnswer() throws Exception {
		savePlaylist();
		launch();
		assertEquals("Song A", row(0).getText().toString());

		// The download runs off the main thread, so the check mark is awaited. The file lands in
		// the files directory as a.mp3, the last segment of its URL.
		list.performItemClick(row(0), 0, 0);
		Host.await(() -> row(0).isChecked());
		assertTrue(row(0).isChecked());
		assertTrue(new File(activity.getFilesDir(), "a.mp3").exists());

		// The second server answers with HTML. The activity keeps that text in lastBadHtml instead
		// of saving it, and the row stays unchecked.
		list.performItemClick(row(1), 1, 1);
		Host.await(() -> activity.lastBadHtml != null);
		assertEquals("<html>login first</html>", activity.lastBadHtml);
		assertFalse(row(1).isChecked());
	}


	@Test
	public void longPressShowsTheTrackInfo() throws Exception {
		savePlaylist();
		launch();
		// Before any download, the dialog shows only the item's title and description.
		longPress(1);
		assertEquals("Song B", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		list.performItemClick(row(0), 0, 0);
		Host.await(() -> row(0).isChecked());
		final String path = new File(activity.getFilesDir(), "a.mp3").getPath();
		// The shadow retriever returns these tags only for this exact path, so the long press has
		// to read the downloaded file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		longPress(0);
		Host.await(() -> "Song A".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Song A", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("Artist: The Band", "Album: The Album", "Year: 1999", "First"),
				Arrays.asList(shadowOf(dialog).getMessage().toString().split("\n")));
		assertEquals(View.GONE, activity.findViewById(R.id.ad_banner).getVisibility());
	}


	@Test
	public void unreadableTagsShowAToast() throws Exception {
		savePlaylist();
		launch();
		list.performItemClick(row(0), 0, 0);
		Host.await(() -> row(0).isChecked());
		// Makes the retriever throw for the downloaded file; the activity reports this with the
		// unable_to_get_track_info toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(activity.getFilesDir(), "a.mp3").getPath()),
				new IllegalArgumentException("no tags"));
		longPress(0);
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
