/*
 * Holds a playlist as an unmodifiable list of AudioItems and moves it between three forms. A
 * PlaylistBuilder fills items from parallel string arrays, and build() copies them into a
 * Playlist. PlaylistLoader writes a Playlist to a DataOutputStream, or reads one from a private
 * app file into a new builder from which the loaded Playlist is made. Both helpers keep a volatile
 * state that other code may set to CANCELLED, and their item loops check it between items.
 */
package com.melroto.amin;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of AudioItems. PlaylistBuilder makes one from resource arrays, and PlaylistLoader
 * writes one to a private file and reads it back.
 */
final class Playlist {

	final String id;
	final String name;
	final String kind;
	final String sourceA;
	final String sourceB;
	final String sourceC;
	final List<AudioItem> items;


	/**
	 * Takes the playlist from the builder that load() filled, so load must have run first; context
	 * is not used.
	 */
	Playlist(final PlaylistLoader loader, final Context context) {
		this(loader.builder);
	}


	private Playlist(final PlaylistBuilder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.kind = builder.kind;
		this.sourceA = builder.sourceA;
		this.sourceB = builder.sourceB;
		this.sourceC = builder.sourceC;
		// The items are copied and then wrapped, so later expand calls on the same builder leave
		// this playlist unchanged and callers cannot modify items.
		this.items = Collections.unmodifiableList(new ArrayList<>(builder.items));
	}


	static final class PlaylistLoader {

		enum State {
			LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR
		}

		volatile State state;
		/**
		 * Set from the file's last-modified time, in milliseconds since the epoch, before parsing
		 * starts, so it is set even when parsing then fails.
		 */
		long loadedAt;
		private PlaylistBuilder builder;
		private final Playlist playlist;


		PlaylistLoader() {
			this.playlist = null;
		}


		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}


		boolean isCancelled() {
			return state == State.CANCELLED;
		}


		/**
		 * A missing file throws FileNotFoundException. Content that is not a playlist ends in state
		 * ERROR.
		 */
		void load(final Context context, final String filename) throws IOException {
			state = State.LOADING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			loadedAt = context.getFileStreamPath(filename).lastModified();
			try {
				// Java evaluates constructor arguments left to right, so the first string read is
				// the id and the second is the name, as write stores them.
				builder = new PlaylistBuilder(in.readUTF(), in.readUTF());
				builder.kind = in.readUTF();
				builder.sourceA = in.readUTF();
				builder.sourceB = in.readUTF();
				builder.sourceC = in.readUTF();
				// The item count precedes the items. A cancel ends the loop early, keeps whatever
				// items were read so far, and leaves state CANCELLED rather than LOADED.
				for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
					builder.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = State.LOADED;
				}
			} catch (final IOException e) {
				state = State.ERROR;
			} finally {
				in.close();
			}
		}


		/**
		 * Writes exactly the order load reads: six strings, the item count, then four strings per
		 * item. The format has no tag or version, so both methods must change together.
		 */
		void write(final DataOutputStream out) throws IOException {
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeUTF(playlist.kind);
			out.writeUTF(playlist.sourceA);
			out.writeUTF(playlist.sourceB);
			out.writeUTF(playlist.sourceC);
			out.writeInt(playlist.items.size());
			for (final AudioItem item : playlist.items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}
	}


	static final class PlaylistBuilder {

		enum State {
			BUILDING, LOADING, BUILT, CANCELLED
		}

		volatile State state = State.BUILDING;
		final String id;
		final String name;
		String kind = "";
		String sourceA = "";
		String sourceB = "";
		String sourceC = "";
		private final List<AudioItem> items = new ArrayList<>();


		PlaylistBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}


		/**
		 * Adds one item for each entry of files. The other arrays are read at the same index, and
		 * a shorter array gives "".
		 */
		PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// For example, with two files and an empty trackTypes array, both items get trackType
			// "". A cancel between entries leaves the builder with fewer items.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			return this;
		}


		private static String at(final String[] values, final int i) {
			return i < values.length ? values[i] : "";
		}


		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.BUILT;
			return new Playlist(this);
		}


		void cancel() {
			state = State.CANCELLED;
		}


		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
