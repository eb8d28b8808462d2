package com.velsaza.newalbum;

/**
 * Listener for {@link IcyMetadataTask}. Shows the track info of the item when metadata arrives and
 * stores the response as lastBadHtml for the response codes -3 and -1.
 */
final class MetadataListener implements IcyMetadataTask.Listener {
	final Audio549799 audio;
	final AudioItem item;

	MetadataListener(Audio549799 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcyMetadata icyMetadata) {
		audio.showTrackInfo(item, icyMetadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only -3 and -1 keep the response body. Any other code is ignored and leaves lastBadHtml
		// as it was.
		switch (responseCode) {
		case -3:
		case -1:
			audio.mLastBadHtml = html;
			break;
		}
	}
}
