package com.velsaza.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>One track of a {@link Playlist}: where it is, how it is shown and what kind of source it is.
 * It is Parcelable so it can go into the saved instance state and into intents.</p>
 */
public class AudioItem implements Parcelable {
	public enum Type {
		// A file in the app's assets, under the playlist's folder.
		ASSET,
		// A file on a web server.
		REMOTE_FILE,
		// A stream on a web server, with no end and no length.
		LIVE_STREAM,
		// An .m3u file on a web server, whose entries take its place when the playlist is expanded.
		REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * <p>Returns the type named by a track type string of the album's resource arrays:
		 * "asset", "remote_file", "live_stream" or "remote_playlist". Case and surrounding blanks
		 * are ignored.</p>
		 * @param trackType The track type string.
		 * @return The type.
		 * @throws IllegalArgumentException if the string names no type, or is null.
		 */
		static Type fromString(String trackType) {
			if (trackType != null) {
				final String name = trackType.trim();
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name)) {
						return type;
					}
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + trackType);
		}
	}

	/**
	 * The empty item stands in for a missing one. It is shared, so it must not be changed.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	/**
	 * For an asset the file name within the playlist's folder, else the URL.
	 */
	public String uri;
	public String title;
	public String description;
	// The track info; null until it is known.
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		final String typeName = in.readString();
		type = typeName == null ? null : Type.valueOf(typeName);
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * <p>Returns the uri without surrounding blanks, or "" for null.</p>
	 */
	static String normalizeUri(String uri) {
		return uri == null ? "" : uri.trim();
	}

	/**
	 * <p>Returns {@code true} if both items are there and their uris are the same, ignoring case
	 * and surrounding blanks. Titles and types are not compared.</p>
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * <p>Returns {@code true} for every type that is fetched from a web server.</p>
	 */
	boolean isRemote() {
		return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.REMOTE_PLAYLIST;
	}

	/**
	 * <p>Returns {@code true} only for a remote file: a live stream has no end and a remote
	 * playlist is no track.</p>
	 */
	boolean isDownloadable() {
		return type == Type.REMOTE_FILE;
	}

	/**
	 * <p>Two items are equal when uri, title, description and type are. The track info is not
	 * compared.</p>
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title) &&
			EqualsUtil.areEqual(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		int hash = uri == null ? 0 : uri.hashCode();
		hash = 31 * hash + (title == null ? 0 : title.hashCode());
		hash = 31 * hash + (description == null ? 0 : description.hashCode());
		return 31 * hash + (type == null ? 0 : type.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
