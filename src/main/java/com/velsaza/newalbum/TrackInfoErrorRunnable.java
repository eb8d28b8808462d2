package com.velsaza.newalbum;

import android.widget.Toast;

/**
 * Instance of {@link Runnable} containing the current {@link Audio549799}
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio549799 audio;

	TrackInfoErrorRunnable(Audio549799 audio) {
		this.audio = audio;
	}

	/**
	 * Removes the progress dialog and shows a long toast. No track info fields change.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio549799.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
