/*
 * Load, expand and save each have their own running, finished and error values, and load and
 * expand can also be cancelled.
 */
package com.melroto.amin;

/**
 * Status of Audio534721_PlaylistManager. The names are stored in SharedPreferences and sent in
 * broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
