/*
 * Holds the newest playlist in a volatile static, so any thread reads the latest one. Both
 * callbacks replace it in the same way.
 */
package com.melroto.amin;

/**
 * Keeps the playlist that Audio534721_PlaylistManager last loaded or expanded.
 */
final class AudioService {

	static volatile Playlist playlist;


	static void onPlaylistLoaded(final Playlist p) {
		playlist = p;
	}


	static void onPlaylistExpanded(final Playlist p) {
		playlist = p;
	}
}
