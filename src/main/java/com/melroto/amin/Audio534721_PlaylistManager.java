/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Loading reads a file
 * through a PlaylistLoader and rejects it as stale when it is older than a maximum age. Expanding
 * copies the current playlist's id, name, kind and sources into a PlaylistBuilder filled from four
 * string-array resources. Saving writes the current playlist to a private file. The last loaded or
 * expanded playlist lives in a static field, and every status change is also stored in shared
 * preferences so the static query methods can read it without a service instance.
 */
package com.melroto.amin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534721_PlaylistManager extends IntentService {

	/**
	 * Latest status, copied into shared preferences by setStatus; volatile because the worker
	 * thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Tasks in progress; loadTask also holds the writer used by savePlaylist. Volatile so the
	 * main-thread cancel path sees a task the worker created.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;

	/**
	 * Set on the main thread by a cancel intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it stays available after this service instance is destroyed; set on a successful
	 * load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;

	public Audio534721_PlaylistManager() {
		super("Audio534721_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A running load or save is marked cancelled unless the service status is SAVING; an
		// expansion still building or loading is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null
				&& (this.loadTask.state == Playlist.PlaylistLoader.State.LOADING || this.loadTask.state == Playlist.PlaylistLoader.State.SAVING)) {
			this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (this.expandTask != null
				&& (this.expandTask.state == Playlist.PlaylistBuilder.State.BUILDING || this.expandTask.state == Playlist.PlaylistBuilder.State.LOADING)) {
			this.expandTask.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// even while onHandleIntent is busy with an earlier request. The cancel intent is still
		// passed on and later reaches an empty branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expandTask != null) {
					this.expandTask.cancel();
				}

				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String inputFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);

				// The default is one day, 24 hours. A value of 0 or less turns off the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				Playlist p = null;

				// An absent or empty filename fails before any file access; the error broadcast
				// omits the filename extra when it is null.
				if (inputFilename == null || "".equals(inputFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);
				} else {
					p = loadPlaylist(inputFilename, maxAgeMillis);
					// Cancellation wins over a result, so a playlist loaded just before the cancel
					// is dropped and not made current.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);
					} else if (p != null) {
						if (p != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							broadcast.putExtra(EXTRA_KEY_FILENAME, inputFilename);
							broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached when loadPlaylist returned null. The status sent is NOT_FOUND,
						// STALE or ERROR_LOADING, or still LOADING when the loader ended in its
						// ERROR state without throwing.
						final Intent broadcast = new Intent();
						broadcast.setAction(NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
						broadcast.putExtra(EXTRA_KEY_FILENAME, inputFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist from an earlier load or expand in this process;
				// otherwise it fails with no playlist id.
				Playlist template = getCurrentPlaylist();
				if (template == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;

				// Each id names a string-array resource read below; the arrays go to expand in the
				// order files, titles, descriptions, track types.
				final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING; an
				// empty one turns saving off.
				final boolean saveAfterExpand = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPAND, false);

				// Checked before building, so a cancel received by now skips the resource reads
				// entirely.
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					final Resources res = getResources();
					if (res != null) {
						// Only id and name go to the constructor; kind and the three sources are
						// copied field by field before expand runs.
						this.expandTask = new Playlist.PlaylistBuilder(template.id, template.name);
						if (expandTask != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expandTask.kind = template.kind;
							expandTask.sourceB = template.sourceB;
							expandTask.sourceA = template.sourceA;
							expandTask.sourceC = template.sourceC;

							expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// As with loading, a cancel during building wins over any result.
				if (expandTask != null && expandTask.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
				} else if (expanded != null) {
					// On success the audio service is told first, then the playlist becomes
					// current and is broadcast, and only after that is it saved under
					// outputFilename when requested.
					this.setStatus(PlaylistStatus.EXPANDED);
				{
					AudioService.onPlaylistExpanded(expanded);
				}
				if (expanded != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
					if (saveAfterExpand) {
						savePlaylist(expanded, outputFilename);
					}
				} else {
					// Reached when expanded is still null after the building step.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, template.id);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports an error when there is
				// none or the filename is missing.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_KEY_FILENAME));
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
			}
		}
	}


	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		// Stored in the field so onStartCommand and onDestroy can cancel it from the main thread
		// during the load.
		this.loadTask = new Playlist.PlaylistLoader();

		Playlist result = null;

		if (loadTask != null) {
			try {
				// Taken before the file is read; the age below is this time minus the loader's
				// loadedAt.
				final long newestAcceptableModTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoader.State.ERROR) {

					// check playlist age

					final long playlistAgeMillis = newestAcceptableModTime - loadTask.loadedAt;

					// A positive maximum rejects a playlist whose loadedAt lies in the future or
					// further back than the limit. With the one-day default, loadedAt 30 hours
					// before now gives an age of 108000000 ms, which is above 86400000 ms, so the
					// status is STALE and the result stays null.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(loadTask, this);
						this.setStatus(PlaylistStatus.FRESH);
						{
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors; both leave
				// the result null.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	private void savePlaylist(final Playlist p, final String filename) {

		if (p == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a loader that acts as writer and stored in loadTask, so
		// onDestroy and cancel see the save through its state.
		this.loadTask = new Playlist.PlaylistLoader(p);
		if (loadTask == null) {
			return;
		}

		try {
			DataOutputStream dout = null;

			// State goes SAVING, then SAVED on success or ERROR on an IOException, which is
			// rethrown to the outer catch.
			loadTask.state = Playlist.PlaylistLoader.State.SAVING;
			try {
				try {
					dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loadTask.write(dout);
					loadTask.state = Playlist.PlaylistLoader.State.SAVED;
				} catch (final IOException e) {
					loadTask.state = Playlist.PlaylistLoader.State.ERROR;
					throw e;
				}
			} finally {
				// Flush and close run whether or not the write succeeded. Close still runs when
				// flush throws, and a flush error reaches the outer catch like a write error.
				if (dout != null) {
					try {
						dout.flush();
					} catch (final IOException e) {
						throw e;
					} finally {
						dout.close();
					}
				}
			}

			// Reached only when write, flush and close all succeeded.
			this.setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction(SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	// --------------------------------------------------------------------------------------


	private void setStatus(final PlaylistStatus status) {
		// The field is set first so broadcasts sent right after carry the new status; commit
		// stores the preference before returning.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reads the status stored by setStatus, so it works from any component without a service
	 * instance; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SP_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus ps = getStatus(contextWrapper);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus ps = getStatus(contextWrapper);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}


	/**
	 * A maximum age of 0 accepts the loaded file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(INTENT_ACTION_LOAD, null, context, Audio534721_PlaylistManager.class);
		result.putExtra(EXTRA_KEY_FILENAME, filename);
		result.putExtra(EXTRA_KEY_MAX_AGE, 0L);
		return result;
	}


	/**
	 * Sends the status as it stands at the call, so callers set it first; filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}


	// --------------------------------------------------------------------------------------


	private static final String INTENT_ACTION_PREFIX = "com.melroto.amin.Audio534721.PlaylistManager.";

	/**
	 * Action strings share one prefix, which getActionPrefix exposes; broadcast actions add a
	 * further broadcast segment.
	 */
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";

	private static final String LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extra keys use a separate prefix from the action strings, without the Audio534721 segment.
	 */
	public static final String EXTRA_KEY_PREFIX = "com.melroto.amin.PlaylistManager.extra.";

	private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	private static final String EXTRA_KEY_MAX_AGE = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPAND = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES_NAME = "com.melroto.amin.Audio534721.PlaylistManager";

	private static final String SP_KEY_STATUS = "STATUS";
}
