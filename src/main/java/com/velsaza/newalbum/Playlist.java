package com.velsaza.newalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * <p>The album's tracks in list order, with the play order, the repeat and shuffle modes and the
 * current track. {@link Builder} makes one from the album's resource arrays, {@link
 * PlaylistExpander} makes one in which each remote playlist is replaced by its entries, and
 * {@link PlaylistFile} stores one.</p>
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum LoadType {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: a user's request always finds a next track, a track that ended
	 * follows the repeat mode.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * Folder of the asset tracks within the app's assets.
	 */
	static final String ASSET_FOLDER = "audio";

	/**
	 * Shared by every playlist; made by {@link #prepare()}.
	 */
	private static Random random;

	public String name, id, title, className, folder;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * The item indices in play order when shuffleMode is SHUFFLE. Always as long as items.
	 */
	public ArrayList<Integer> order = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadType loadType = LoadType.AUTOMATIC;
	public Builder.ExpandState expandState = Builder.ExpandState.STATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * Index into items, or -1 for none.
	 */
	public int currentTrack = -1;
	public int trackPosition;

	private Playlist() {}

	/**
	 * <p>Makes the playlist a read {@link PlaylistFile} holds. The player state is not stored, so
	 * it starts Stopped.</p>
	 * @param file A file whose read finished.
	 */
	Playlist(PlaylistFile file) {
		final Playlist p = file.playlist;
		name = p.name;
		id = p.id;
		title = p.title;
		className = p.className;
		folder = p.folder;
		items = p.items;
		order = p.order;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		loadType = p.loadType;
		expandState = p.expandState;
		currentTrack = p.currentTrack;
		trackPosition = p.trackPosition;
	}

	/**
	 * <p>Makes the random generator that {@link #shuffle()} uses, once per process.</p>
	 */
	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * <p>Returns {@code true} if the album's track types hold a remote playlist, whose entries
	 * only a {@link PlaylistExpander} can fetch.</p>
	 * @param context The context whose resources hold the album.
	 */
	static boolean isExpandable(Context context) {
		for (String trackType : context.getResources().getStringArray(R.array.Audio549799_track_types)) {
			if (AudioItem.Type.fromString(trackType) == AudioItem.Type.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return The item at {@code index}, or null if there is none.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return The uri of the item at {@code index}, or null if there is none.
	 */
	String getUri(int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int getCurrentIndex() {
		return currentTrack;
	}

	void setCurrentIndex(int index) {
		currentTrack = index;
	}

	/**
	 * @return The current item, or null if there is none.
	 */
	AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentTrack;
	}

	/**
	 * <p>Returns {@code true} if {@code other} is the same album: the same name and id, whatever
	 * its tracks, modes and current track.</p>
	 */
	boolean isSameAs(Playlist other) {
		return other != null && EqualsUtil.areEqual(name, other.name) && EqualsUtil.areEqual(id, other.id);
	}

	/**
	 * <p>Makes the next track of the play order current and returns its index. With no current
	 * track it is the first of the order. A track that ended with ONE_TRACK repeats. After the
	 * last track the order starts again with ALL_TRACKS or on a user's request; with OFF a track
	 * that ended gives -1 and the current track stays.</p>
	 * @param reason Why the playlist moves on.
	 * @return The new current index, or -1 if there is no next track.
	 */
	int next(AdvanceReason reason) {
		final int count = items.size();
		if (count == 0) {
			return -1;
		}
		final int position = playPositionOf(currentTrack);
		if (position < 0) {
			currentTrack = trackAt(0);
		} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return currentTrack;
		} else if (position + 1 < count) {
			currentTrack = trackAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentTrack = trackAt(0);
		} else {
			return -1;
		}
		return currentTrack;
	}

	/**
	 * <p>Makes the track before the current one in the play order current and returns its index.
	 * Before the first track, and with no current track, it is the last of the order.</p>
	 * @return The new current index, or -1 if the playlist is empty.
	 */
	int previous() {
		final int count = items.size();
		if (count == 0) {
			return -1;
		}
		final int position = playPositionOf(currentTrack);
		currentTrack = trackAt(position <= 0 ? count - 1 : position - 1);
		return currentTrack;
	}

	/**
	 * <p>Puts every item index into {@link #order} in a new random order. The items and the
	 * current track stay as they are.</p>
	 */
	void shuffle() {
		prepare();
		order = identityOrder(items.size());
		Collections.shuffle(order, random);
	}

	/**
	 * Shuffled play follows order only while order covers every item; else it is list order.
	 */
	private boolean followsOrder() {
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
	}

	// The item index at a position of the play order.
	private int trackAt(int position) {
		return followsOrder() ? order.get(position) : position;
	}

	// The position of an item index in the play order, or -1 if it is not a valid index.
	private int playPositionOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		return followsOrder() ? order.indexOf(index) : index;
	}

	private static ArrayList<Integer> identityOrder(int count) {
		final ArrayList<Integer> order = new ArrayList<>(count);
		for (int n = 0; n < count; ++n) {
			order.add(n);
		}
		return order;
	}

	/**
	 * <p>Sets the order for a new playlist: shuffled in SHUFFLE mode, else list order.</p>
	 */
	private void initOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		} else {
			order = identityOrder(items.size());
		}
	}

	/**
	 * <p>Makes one item per entry of the album's parallel arrays. A missing title or description
	 * is "". A remote playlist stays one item.</p>
	 */
	private static ArrayList<AudioItem> makeItems(String[] files, String[] titles,
			String[] descriptions, String[] types) {
		final ArrayList<AudioItem> items = new ArrayList<>(files.length);
		for (int n = 0; n < files.length; ++n) {
			items.add(new AudioItem(files[n], entry(titles, n), entry(descriptions, n),
				AudioItem.Type.fromString(types[n])));
		}
		return items;
	}

	private static String entry(String[] array, int n) {
		return (array != null && n < array.length && array[n] != null) ? array[n] : "";
	}

	/**
	 * <p>Makes a playlist as it is: asset tracks, remote files and live streams are its items, and
	 * a remote playlist stays one item. Its id and title are its name.</p>
	 */
	public static class Builder {
		/**
		 * STATIC: made from the arrays as they are. EXPANDED: each remote playlist was replaced by
		 * its entries.
		 */
		public enum ExpandState {
			STATIC,
			EXPANDED
		}

		public String name;
		public LoadType loadType = LoadType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public ExpandState expandState = ExpandState.STATIC;
		private ArrayList<AudioItem> items = new ArrayList<>();

		/**
		 * @param context Not needed: the caller reads the arrays and passes them to setTracks.
		 */
		Builder(Context context) {}

		/**
		 * <p>Sets the tracks from the album's parallel arrays. Without this call the playlist
		 * has no tracks.</p>
		 * @throws IllegalArgumentException if a track type names no {@link AudioItem.Type}.
		 */
		Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items = makeItems(files, titles, descriptions, types);
			return this;
		}

		Playlist build() {
			final Playlist playlist = new Playlist();
			playlist.name = name;
			playlist.id = name;
			playlist.title = name;
			playlist.className = className;
			playlist.folder = ASSET_FOLDER;
			playlist.items = new ArrayList<>(items);
			playlist.loadType = loadType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandState = expandState;
			playlist.initOrder();
			return playlist;
		}
	}

	/**
	 * <p>A playlist stored as JSON text with the time it was written. {@link
	 * #PlaylistFile(Playlist)} makes one to write, {@link #PlaylistFile()} one to read.</p>
	 */
	public static class PlaylistFile {
		public enum FileState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile because the manager cancels from the main thread while the read or write runs
		 * on its worker thread.
		 */
		volatile FileState state = FileState.PENDING;
		/**
		 * When the file was written, in milliseconds since the epoch. Set by write and by read.
		 */
		long timestamp;
		/**
		 * The playlist to write, or the one read.
		 */
		private Playlist playlist;

		PlaylistFile() {}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * <p>Reads the private file {@code filename}. The state becomes FINISHED, or FAILED when
		 * the file is missing or is no playlist. A cancel while reading leaves CANCELLED and no
		 * playlist.</p>
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if the file can't be read or holds no playlist.
		 */
		void read(Context context, String filename) throws IOException {
			if (state == FileState.PENDING) {
				state = FileState.RUNNING;
			}
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (FileInputStream in = context.openFileInput(filename)) {
					final byte[] buffer = new byte[8192];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				}
				if (isCancelled()) {
					return;
				}
				final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				final Playlist p = fromJson(json);
				// Checked again: a cancel during parsing still wins.
				if (isCancelled()) {
					return;
				}
				playlist = p;
				timestamp = json.getLong("timestamp");
				state = FileState.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: an enum name that matches no constant.
				state = FileState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException ioe) {
				state = FileState.FAILED;
				throw ioe;
			}
		}

		/**
		 * <p>Writes the playlist as UTF-8 JSON text, timestamped now. The caller sets the state
		 * and closes the stream.</p>
		 */
		void write(DataOutputStream out) throws IOException {
			final long now = System.currentTimeMillis();
			try {
				final JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException je) {
				throw new IOException(je);
			}
			timestamp = now;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			final JSONObject json = new JSONObject();
			// put drops a key whose value is null, and fromJson reads a missing key as null.
			json.put("name", p.name);
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("className", p.className);
			json.put("folder", p.folder);
			json.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
			json.put("loadType", p.loadType == null ? null : p.loadType.name());
			json.put("expandState", p.expandState == null ? null : p.expandState.name());
			json.put("currentTrack", p.currentTrack);
			json.put("trackPosition", p.trackPosition);
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				final JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("artist", item.artist);
				i.put("album", item.album);
				i.put("year", item.year);
				i.put("type", item.type == null ? null : item.type.name());
				items.put(i);
			}
			json.put("items", items);
			final JSONArray order = new JSONArray();
			for (Integer index : p.order) {
				order.put(index.intValue());
			}
			json.put("order", order);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final Playlist p = new Playlist();
			p.name = string(json, "name");
			p.id = string(json, "id");
			p.title = string(json, "title");
			p.className = string(json, "className");
			p.folder = string(json, "folder");
			p.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
			p.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
			p.loadType = json.has("loadType") ? LoadType.valueOf(json.getString("loadType")) : null;
			p.expandState = json.has("expandState") ? Builder.ExpandState.valueOf(json.getString("expandState")) : null;
			p.currentTrack = json.getInt("currentTrack");
			p.trackPosition = json.getInt("trackPosition");
			final JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); ++n) {
				final JSONObject i = items.getJSONObject(n);
				final AudioItem item = new AudioItem(string(i, "uri"), string(i, "title"),
					string(i, "description"), i.has("type") ? AudioItem.Type.valueOf(i.getString("type")) : null);
				item.artist = string(i, "artist");
				item.album = string(i, "album");
				item.year = string(i, "year");
				p.items.add(item);
			}
			final JSONArray order = json.getJSONArray("order");
			for (int n = 0; n < order.length(); ++n) {
				p.order.add(order.getInt(n));
			}
			return p;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.has(key) ? json.getString(key) : null;
		}
	}

	/**
	 * <p>Makes a playlist from the album's arrays in which each remote playlist (.m3u) is replaced
	 * by the entries it lists, read over HTTP: an entry whose #EXTINF length is -1 becomes a live
	 * stream, any other entry a remote file, titled by its #EXTINF. The current track, modes and
	 * position are set by the caller and carried over.</p>
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		private static final int TIMEOUT_MILLISECS = 15000;

		/**
		 * Volatile because cancel runs on the main thread while build runs on the manager's worker
		 * thread.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		int currentTrack = -1;
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		int trackPosition;
		private final String id;
		private final String title;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();
		// The request being read, so cancel can break off a blocked read.
		private volatile HttpURLConnection connection;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * <p>Stops the expansion: build returns null. A read under way is broken off.</p>
		 */
		synchronized void cancel() {
			state = ExpandState.CANCELLED;
			final HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * <p>Adds the tracks of the album's parallel arrays after those already added.</p>
		 * @throws IllegalArgumentException if a track type names no {@link AudioItem.Type}.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks.addAll(makeItems(files, titles, descriptions, types));
			return this;
		}

		/**
		 * <p>Reads each remote playlist and makes the expanded playlist, whose name and id are the
		 * id given. The current track is kept if it is still a valid index.</p>
		 * @return The playlist, or null when a remote playlist can't be read (state FAILED) or
		 * when cancelled (state CANCELLED).
		 */
		Playlist build() {
			// Synchronized with cancel, so a cancel is never overwritten by RUNNING.
			synchronized (this) {
				if (state == ExpandState.PENDING) {
					state = ExpandState.RUNNING;
				}
			}
			final ArrayList<AudioItem> items = new ArrayList<>();
			for (AudioItem track : tracks) {
				if (isCancelled()) {
					return null;
				}
				if (track.type != AudioItem.Type.REMOTE_PLAYLIST) {
					items.add(track);
					continue;
				}
				try {
					items.addAll(readM3u(track));
				} catch (IOException ioe) {
					// A cancel breaks off the read with an IOException too; the state tells them
					// apart.
					if (!isCancelled()) {
						ioe.printStackTrace();
						state = ExpandState.FAILED;
					}
					return null;
				}
			}
			if (isCancelled()) {
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.name = id;
			playlist.id = id;
			playlist.title = title;
			playlist.folder = ASSET_FOLDER;
			playlist.items = items;
			playlist.loadType = LoadType.AUTOMATIC;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandState = Builder.ExpandState.EXPANDED;
			playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
			playlist.trackPosition = trackPosition;
			playlist.initOrder();
			state = ExpandState.FINISHED;
			return playlist;
		}

		/**
		 * <p>Reads the entries of the .m3u at {@code track.uri}. Each entry gets the description
		 * of the remote playlist. A relative entry is taken relative to the .m3u's URL. An entry
		 * without #EXTINF is a remote file titled by its URL. Example: "#EXTINF:-1,Radio" then
		 * "http://localhost:8000/live" gives the live stream "Radio".</p>
		 * @throws IOException if the .m3u can't be read, or the server answers other than 200.
		 */
		private ArrayList<AudioItem> readM3u(AudioItem track) throws IOException {
			final URL m3uUrl = new URL(AudioItem.normalizeUri(track.uri));
			final HttpURLConnection c = (HttpURLConnection) m3uUrl.openConnection();
			connection = c;
			try {
				c.setConnectTimeout(TIMEOUT_MILLISECS);
				c.setReadTimeout(TIMEOUT_MILLISECS);
				if (isCancelled()) {
					throw new IOException("Cancelled");
				}
				final int responseCode = c.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + responseCode + " for " + m3uUrl);
				}
				final ArrayList<AudioItem> entries = new ArrayList<>();
				try (InputStream in = c.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String entryTitle = null;
					boolean live = false;
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						// A byte order mark may start the file.
						if (line.startsWith("\uFEFF")) {
							line = line.substring(1).trim();
						}
						if (line.startsWith("#EXTINF:")) {
							// "#EXTINF:<length>[ attributes],<title>"
							final String info = line.substring("#EXTINF:".length());
							final int comma = info.indexOf(',');
							final String length = (comma < 0 ? info : info.substring(0, comma)).trim().split("\\s+")[0];
							live = "-1".equals(length);
							entryTitle = comma < 0 ? null : info.substring(comma + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							final String uri = new URL(m3uUrl, line).toString();
							entries.add(new AudioItem(uri,
								(entryTitle == null || entryTitle.length() == 0) ? uri : entryTitle,
								track.description,
								live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
							entryTitle = null;
							live = false;
						}
					}
				}
				return entries;
			} finally {
				connection = null;
				c.disconnect();
			}
		}
	}
}
