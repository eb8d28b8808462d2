package com.velsaza.newalbum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>The stored playback choices for remote tracks.</p>
 */
final class PodcastPreferences {
	static final String PREFS_NAME = "com.velsaza.newalbum.PodcastPreferences";
	static final String STREAM_MODE = "STREAM_MODE";

	private PodcastPreferences() {}

	/**
	 * <p>Returns the stored {@link StreamMode}, or {@link StreamMode#STREAM} when none is stored.
	 * The value is stored as the constant's name.</p>
	 * @param context The context from which to retrieve the SharedPreferences.
	 * @return The stream mode.
	 */
	static StreamMode getStreamMode(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return StreamMode.valueOf(prefs.getString(STREAM_MODE, StreamMode.STREAM.name()));
	}
}
