package com.velsaza.newalbum;

/**
 * Instance of {@link Runnable} containing the current {@link Audio549799}
 * and the {@link AudioItem} being called on.
 */
final class TrackInfoRunnable implements Runnable {
	final Audio549799 audio;
	final AudioItem item;

	TrackInfoRunnable(Audio549799 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Opens the track info dialog with only the item's title and description, clearing the other
	 * fields.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio549799.DIALOG_GETTING_TRACK_INFO);
		audio.stopTrackInfo();
		audio.mTrackInfoTitle = item.title;
		audio.mTrackInfoArtist = "";
		audio.mTrackInfoAlbum = "";
		audio.mTrackInfoYear = "";
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.releaseWakeLocks();
		audio.mShowingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio549799.DIALOG_GET_TRACK_INFO);
	}

}
