package com.melroto.amin;

final class Audio534721$17 implements TrackInfoListener {

	final Audio534721 owner;
	final AudioItem item;


	Audio534721$17(final Audio534721 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.shouldResetTrackInfo();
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
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.hideAdBanner();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
