package com.velsaza.newalbum;

/**
 * <p>The state of the last job of {@link Audio549799_PlaylistManager}. It is stored by name in
 * SharedPreferences and sent by name in the manager's broadcasts.</p>
 */
public enum PlaylistStatus {
	// Nothing stored yet.
	UNKNOWN,
	LOADING,
	// The file was read and is within the age limit.
	FRESH,
	// The file was read but is older than the age limit, or dated in the future.
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
