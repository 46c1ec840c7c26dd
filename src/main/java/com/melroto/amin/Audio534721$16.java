package com.melroto.amin;

final class Audio534721$16 implements Downloader.DownloadListener {

	final Audio534721 owner;
	final AudioItem item;


	Audio534721$16(final Audio534721 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onLoaded(LoadedResult lr) {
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
