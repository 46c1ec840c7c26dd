/*
 * Shows the playlist as a checked list and drives track downloads and track info dialogs. On
 * create it registers playlistReceiver and asks Audio534721_PlaylistManager to load PLAYLIST_FILE.
 * The receiver either fills the adapter, or, when nothing was loaded, requests an expand from
 * resource arrays, whose EXPANDED broadcast then fills it. A tap runs a Downloader on a new
 * thread, and its TrackDownloadListener records the file in loaded, which checks the row. A long
 * press shows dialog 3. Then TrackTagsListener, NotDownloadedTrackInfo or TrackInfoError closes
 * it, and either fills the track fields and shows dialog 2 or shows a toast.
 */
package com.melroto.amin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main screen: the tracks of the playlist. A tap downloads a track, a long press shows its
 * info (dialog 2) after a progress dialog (dialog 3).
 */
public class Audio534721 extends Activity {

	/**
	 * The same name is passed to the load request and as FILENAME of the expand request, so the
	 * expand names the file the load asks for.
	 */
	static final String PLAYLIST_FILE = "playlist";

	/**
	 * TrackDownloadListener writes this on a download thread, so it is volatile and other threads
	 * see the latest body.
	 */
	volatile String lastBadHtml;
	/**
	 * onCreateDialog(2) reads these six fields. An empty string leaves its line out of the
	 * message, and shouldResetTrackInfo sets them all back to empty.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackShoutcast = "";
	String trackDescription = "";
	/**
	 * Set by the info runnables just before dialog 2 is shown, and cleared and returned by
	 * shouldResetTrackInfo.
	 */
	boolean showingTrackInfo;

	/**
	 * Download threads write this map and getView reads it on the main thread, so a concurrent map
	 * is used. AudioItem has no equals or hashCode, so keys match by identity: a playlist refill
	 * that makes new AudioItem objects shows every row unchecked again.
	 */
	private final Map<AudioItem, LoadedResult> loaded = new ConcurrentHashMap<>();
	private ArrayAdapter<AudioItem> adapter;

	/**
	 * Shows the playlist once it is loaded or expanded. With no saved playlist, it builds one from
	 * res/values/arrays.xml and saves it.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only PLAYLIST_NOT_LOADED takes this branch. PLAYLIST_LOADED and PLAYLIST_EXPANDED
			// both fall to the else, which refills the list.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
				final String extra = Audio534721_PlaylistManager.EXTRA_KEY_PREFIX;
				// The four resource arrays are passed by id, and the manager builds the items from
				// them. The list stays empty until the PLAYLIST_EXPANDED broadcast comes back
				// here.
				startService(new Intent(Audio534721_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio534721_PlaylistManager.class)
						.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(extra + "FILENAME", PLAYLIST_FILE)
						.putExtra(Audio534721_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPAND, true));
			} else {
				// Clearing first keeps items from an earlier load from being shown twice. addAll
				// then notifies the list view.
				adapter.clear();
				adapter.addAll(Audio534721_PlaylistManager.getCurrentPlaylist().items);
			}
		}
	};


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// A row is checked once its track is downloaded.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_checked) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// super.getView inflates or reuses the checked row layout and sets its text from
				// toString. The title and check state set next replace that for every row,
				// recycled or not.
				final CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
				row.setText(getItem(position).title);
				// loaded is filled by setLoaded, so a row shows checked only after its download
				// has finished.
				row.setChecked(loaded.containsKey(getItem(position)));
				return row;
			}
		};
		final ListView list = findViewById(R.id.playlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				download(adapter.getItem(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				showTrackInfo(adapter.getItem(position));
				return true;
			}
		});

		final String broadcastPrefix = Audio534721_PlaylistManager.getActionPrefix() + "broadcast.";
		final IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
		filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request starts, so the broadcast that answers
		// the load cannot arrive before anyone listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// This is the load request. Its answer comes back only as one of the broadcasts above,
		// never as a return value.
		startService(Audio534721_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}


	@Override
	protected void onDestroy() {
		// Unregistering here stops the manager's later broadcasts from reaching a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}


	/**
	 * Fetches the item's file into the app's files folder off the main thread.
	 */
	private void download(final AudioItem item) {
		// Only the last path segment of item.file is kept. For example, a file ending in
		// /a/song.mp3 is saved as song.mp3 in getFilesDir(), so two items whose files end in the
		// same name write to the same path.
		final String toPath = new File(getFilesDir(), new File(item.file).getName()).getPath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				new Downloader(item.file, toPath, "audio/*", Collections.singletonList("text/html"), new TrackDownloadListener(Audio534721.this, item)).download();
			}
		}).start();
	}


	/**
	 * Called on the download thread. The map write can happen there, but the adapter may only be
	 * notified on the main thread, so the notify is posted.
	 */
	void setLoaded(final AudioItem item, final LoadedResult lr) {
		loaded.put(item, lr);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}


	/**
	 * A downloaded item's tags are read off the main thread; an item not downloaded shows its
	 * title and description.
	 */
	private void showTrackInfo(final AudioItem item) {
		// The progress dialog opens first. Each of the three paths below calls removeDialog(3), so
		// whichever one runs closes it.
		showDialog(3);
		final LoadedResult lr = loaded.get(item);
		if (lr == null) {
			// This code already runs on the main thread, where runOnUiThread runs the runnable at
			// once, so dialog 3 is swapped for dialog 2 before this method returns.
			runOnUiThread(new NotDownloadedTrackInfo(this, item));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					// Reading tags touches the downloaded file, so it runs off the main thread. A
					// bad path or unreadable file throws and is caught below.
					retriever.setDataSource(lr.path);
					final TrackInfo trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
					retriever.release();
					// The listener is built here, but its onInfo is posted to the main thread
					// because it changes dialogs and views.
					final TrackInfoListener listener = new TrackTagsListener(Audio534721.this, item);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onInfo(trackInfo);
						}
					});
				} catch (final IOException | RuntimeException e) {
					// Any failure while reading tags closes the progress dialog and shows a toast.
					// The track fields are left unchanged.
					runOnUiThread(new TrackInfoError(Audio534721.this));
				}
			}
		}).start();
	}


	/**
	 * Clears what an earlier track info dialog left, and says whether there was one.
	 */
	boolean shouldResetTrackInfo() {
		// The flag is read before it is cleared, so the return value says whether a track info
		// dialog was showing before this call.
		final boolean result = showingTrackInfo;
		showingTrackInfo = false;
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = "";
		trackDescription = "";
		return result;
	}


	void hideAdBanner() {
		findViewById(R.id.ad_banner).setVisibility(View.GONE);
	}


	/**
	 * Drops the cached dialog 2, so that showDialog(2) builds it from the current fields.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}


	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			final String[] labels = getResources().getStringArray(R.array.track_info_labels);
			// The order must match R.array.track_info_labels, and that array needs at least five
			// entries because labels[i] is read for each value.
			final String[] values = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
			final StringBuilder message = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				// Empty values are skipped. For example, artist "A", album "" and year "1999" give
				// two lines: the artist label with A, then the year label with 1999. Labels are
				// joined to values with no separator, so any separator must be part of the label
				// text.
				if (values[i].length() > 0) {
					message.append(labels[i]).append(values[i]).append('\n');
				}
			}
			// trim drops the last newline. With every value empty the message is "" and only the
			// title is shown.
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(message.toString().trim())
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			// A fresh progress dialog with the fetching message. Callers remove it with
			// removeDialog(3) rather than dismiss it.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}


	/**
	 * Its callbacks run on the download thread that called Downloader.download, not on the main
	 * thread.
	 */
	static final class TrackDownloadListener implements Downloader.DownloadListener {

		final Audio534721 owner;
		final AudioItem item;


		TrackDownloadListener(final Audio534721 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}


		@Override
		public final void onLoaded(LoadedResult lr) {
			// setLoaded posts the list refresh to the main thread itself, so this can be called
			// from any thread.
			owner.setLoaded(this.item, lr);
		}


		@Override
		public final void onError(String html, int errorType) {
			// Only error types -3 and -1 record the returned HTML on the owner. Every other type is
			// ignored.
			switch (errorType) {
				case -3:
				case -1: {
					owner.lastBadHtml = html;
				}
				break;
				default:
			}
		}
	}


	static final class TrackTagsListener implements TrackInfoListener {

		final Audio534721 owner;
		final AudioItem item;


		TrackTagsListener(final Audio534721 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}


		@Override
		public final void onInfo(TrackInfo trackInfo) {
			// Runs on the main thread, posted by showTrackInfo. The progress dialog is closed
			// before dialog 2 is built.
			owner.removeDialog(3);
			owner.shouldResetTrackInfo();
			// The title always comes from the playlist item, not from the file's tags.
			owner.trackTitle = this.item.title;
			// With no track info, artist, album and year become empty strings, so values from an
			// earlier track are not shown.
			if (trackInfo != null) {
				owner.trackArtist = trackInfo.artist;
				owner.trackAlbum = trackInfo.album;
				owner.trackYear = trackInfo.year;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}
			// Shoutcast is always blank for a downloaded file, and the description comes from the
			// playlist item.
			owner.trackShoutcast = "";
			owner.trackDescription = this.item.description;
			owner.hideAdBanner();
			owner.showingTrackInfo = true;
			// Removing the cached dialog 2 before showDialog(2) makes onCreateDialog run again
			// with the fields set above. Without it, the dialog of the previous track would be
			// shown again.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}


	static final class NotDownloadedTrackInfo implements Runnable {

		final Audio534721 owner;
		final AudioItem item;


		/**
		 * Takes the item whose title and description fill dialog 2 when its file has not been
		 * downloaded.
		 */
		NotDownloadedTrackInfo(final Audio534721 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}


		@Override
		public final void run() {
			// This shows only the item's title and description. Artist, album, year and shoutcast are
			// blanked.
			owner.removeDialog(3);
			owner.shouldResetTrackInfo();
			owner.trackTitle = this.item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = this.item.description;
			owner.hideAdBanner();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}


	static final class TrackInfoError implements Runnable {

		final Audio534721 owner;


		/**
		 * Needs only the activity, because the error path touches no track fields.
		 */
		TrackInfoError(final Audio534721 owner) {
			this.owner = owner;
		}


		@Override
		public final void run() {
			// Closes dialog 3 and reports the failure in a long toast.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
