package com.melroto.amin;

import android.widget.Toast;

final class Audio534721$19 implements Runnable {

	final Audio534721 owner;


	Audio534721$19(final Audio534721 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
