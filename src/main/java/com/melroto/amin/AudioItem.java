/*
 * Holds one playlist entry's file location, title, description and track type. All fields are
 * final and there is no equals, so items compare by identity.
 */
package com.melroto.amin;

/**
 * One track of a playlist.
 */
final class AudioItem {

	final String file;
	final String title;
	final String description;
	final String trackType;


	AudioItem(final String file, final String title, final String description, final String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
