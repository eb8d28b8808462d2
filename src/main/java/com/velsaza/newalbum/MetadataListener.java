package com.velsaza.newalbum;

/**
 * Listener for {@link IcyMetadataTask}. Shows the track info of the item when metadata arrives and
 * stores the response as mLastBadHtml for the response codes BAD_DATA and NO_DATA.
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
		// Only BAD_DATA and NO_DATA keep the response body. Any other code is ignored and leaves
		// mLastBadHtml as it was.
		switch (responseCode) {
		case IcyMetadataTask.BAD_DATA:
		case IcyMetadataTask.NO_DATA:
			audio.mLastBadHtml = html;
			break;
		}
	}
}
