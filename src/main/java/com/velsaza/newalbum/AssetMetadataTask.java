package com.velsaza.newalbum;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset track's own title and bitrate from the tags of its file. The descriptor is closed
 * when done. An asset without tags, or one that can't be read, gives IcyMetadata.empty().
 */
class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor> {
	AssetMetadataTask(MetadataLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected IcyMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		// UNKNOWN_LENGTH means the asset runs to the end of its file.
		long length = descriptor.getLength();
		if (length == AssetFileDescriptor.UNKNOWN_LENGTH) {
			length = Long.MAX_VALUE;
		}
		InputStream in = null;
		try {
			in = descriptor.createInputStream();
			return readTags(in, length);
		} catch (IOException ex) {
			return IcyMetadata.empty();
		} finally {
			try {
				if (in != null) {
					in.close();
				} else {
					descriptor.close();
				}
			} catch (IOException ex) {
				// Nothing is left to do with a descriptor that won't close.
			}
		}
	}
}
