/*
 * Holds three tag strings. The constructor turns each null into "", so readers never meet a null
 * field.
 */
package com.melroto.amin;

/**
 * Tags read from a downloaded track. A missing tag is "".
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;


	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}
}
