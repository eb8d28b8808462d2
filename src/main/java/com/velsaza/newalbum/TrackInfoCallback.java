package com.velsaza.newalbum;

/**
 * Instance of {@link TrackInfoListener} implemented with the current {@link Audio549799}
 * and the {@link AudioItem} whose track info is shown.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio549799 audio;
	final AudioItem item;

	TrackInfoCallback(Audio549799 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown.
		audio.removeDialog(Audio549799.DIALOG_GETTING_TRACK_INFO);
		audio.stopTrackInfo();
		audio.mTrackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year and with the
		// item's title and description.
		if (trackInfo != null) {
			audio.mTrackInfoArtist = trackInfo.artist;
			audio.mTrackInfoAlbum = trackInfo.album;
			audio.mTrackInfoYear = trackInfo.year;
		} else {
			audio.mTrackInfoArtist = "";
			audio.mTrackInfoAlbum = "";
			audio.mTrackInfoYear = "";
		}
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.releaseWakeLocks();
		audio.mShowingTrackInfo = true;
		// This runs after every track info field has been assigned.
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio549799.DIALOG_GET_TRACK_INFO);
	}
}
