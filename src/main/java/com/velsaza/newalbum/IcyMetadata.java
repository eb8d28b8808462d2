package com.velsaza.newalbum;

/**
 * What a metadata lookup found out about a track: for a live stream the numbers of its server's
 * status page, for a file the title and bitrate of its tags. Numbers nobody reported stay 0.
 */
final class IcyMetadata {
	/**
	 * The one instance that means "nothing found". showTrackInfo compares with it by reference.
	 */
	private static final IcyMetadata EMPTY = new IcyMetadata();

	int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String title = "";

	/**
	 * The song title of a stream or the title tag of a file; "" when there is none, never null.
	 */
	String getTitle() {
		return (title != null) ? title : "";
	}

	static IcyMetadata empty() {
		return EMPTY;
	}
}
