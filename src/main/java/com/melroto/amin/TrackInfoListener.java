/*
 * Callback that receives the TrackInfo read for one track.
 */
package com.melroto.amin;

interface TrackInfoListener {

	void onInfo(TrackInfo trackInfo);
}
