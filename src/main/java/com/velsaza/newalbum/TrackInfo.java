package com.velsaza.newalbum;

/**
 * Artist, album and year of a track, as {@link TrackInfoListener} receives them.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
