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

	static final String PLAYLIST_FILE = "playlist";

	volatile String lastBadHtml;
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackShoutcast = "";
	String trackDescription = "";
	boolean showingTrackInfo;

	private final Map<AudioItem, LoadedResult> loaded = new ConcurrentHashMap<>();
	private ArrayAdapter<AudioItem> adapter;

	/**
	 * Shows the playlist once it is loaded or expanded. With no saved playlist, it builds one from
	 * res/values/arrays.xml and saves it.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				Audio534721_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
				final String extra = Audio534721_PlaylistManager.EXTRA_KEY_PREFIX;
				startService(new Intent(Audio534721_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio534721_PlaylistManager.class)
						.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(extra + "FILENAME", PLAYLIST_FILE)
						.putExtra(Audio534721_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPAND, true));
			} else {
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
				final CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
				row.setText(getItem(position).title);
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
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio534721_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}


	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}


	/**
	 * Fetches the item's file into the app's files folder off the main thread.
	 */
	private void download(final AudioItem item) {
		final String toPath = new File(getFilesDir(), new File(item.file).getName()).getPath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				new Downloader(item.file, toPath, "audio/*", Collections.singletonList("text/html"), new Audio534721$16(Audio534721.this, item)).download();
			}
		}).start();
	}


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
		showDialog(3);
		final LoadedResult lr = loaded.get(item);
		if (lr == null) {
			runOnUiThread(new Audio534721$18(this, item));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(lr.path);
					final TrackInfo trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
					retriever.release();
					final TrackInfoListener listener = new Audio534721$17(Audio534721.this, item);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onInfo(trackInfo);
						}
					});
				} catch (final IOException | RuntimeException e) {
					runOnUiThread(new Audio534721$19(Audio534721.this));
				}
			}
		}).start();
	}


	/**
	 * Clears what an earlier track info dialog left, and says whether there was one.
	 */
	boolean shouldResetTrackInfo() {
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
			final String[] values = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
			final StringBuilder message = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (values[i].length() > 0) {
					message.append(labels[i]).append(values[i]).append('\n');
				}
			}
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(message.toString().trim())
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
