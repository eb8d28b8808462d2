package com.velsaza.newalbum;

/**
 * Told of the artist, album and year of a track. The track info may be null when none was found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
