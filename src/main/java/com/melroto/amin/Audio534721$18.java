package com.melroto.amin;

final class Audio534721$18 implements Runnable {

	final Audio534721 owner;
	final AudioItem item;


	Audio534721$18(final Audio534721 owner, final AudioItem item) {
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
