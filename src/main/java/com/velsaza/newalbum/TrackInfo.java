package com.velsaza.newalbum;

/**
 * Artist, album and year of a track, as {@link TrackInfoListener} receives them.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
