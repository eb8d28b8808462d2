package com.velsaza.newalbum;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Looks up the metadata of a track in the background and hands it to its listener on the main
 * thread. A cancelled lookup hands over nothing.
 */
abstract class MetadataLoader<P> extends AsyncTask<P, Void, IcyMetadata> {
	interface Listener {
		void onMetadataLoaded(IcyMetadata metadata);
	}

	private final Listener listener;

	MetadataLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(IcyMetadata metadata) {
		if (!isCancelled() && (listener != null)) {
			listener.onMetadataLoaded(metadata);
		}
	}

	/**
	 * Reads the title and bitrate from the tags of an audio file: the LIST INFO INAM and fmt chunks
	 * of a RIFF/WAVE file, or the TIT2 frame of an ID3v2.3 or 2.4 tag (which has no bitrate). Reads
	 * no more than limit bytes. A file with neither, or whose tags lie past the limit, gives
	 * IcyMetadata.empty().
	 */
	static IcyMetadata readTags(InputStream in, long limit) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[12];
		IcyMetadata metadata = new IcyMetadata();
		try {
			data.readFully(header, 0, 10);
			if (ascii(header, 0, 3).equals("ID3")) {
				readId3(data, header, limit - 10, metadata);
			} else {
				data.readFully(header, 10, 2);
				if (ascii(header, 0, 4).equals("RIFF") && ascii(header, 8, 4).equals("WAVE")) {
					readWave(data, limit - 12, metadata);
				}
			}
		} catch (EOFException ex) {
			// A file that ends early keeps what was found before its end.
		}
		if ((metadata.getTitle().length() == 0) && (metadata.bitrate == 0)) {
			return IcyMetadata.empty();
		}
		return metadata;
	}

	/**
	 * Walks the chunks after the RIFF header. Other chunks, such as the audio data, are skipped, so
	 * a LIST chunk after the data is still found. A chunk larger than what is left of the limit ends
	 * the walk.
	 */
	private static void readWave(DataInputStream data, long left, IcyMetadata metadata)
			throws IOException {
		byte[] chunkHeader = new byte[8];
		while (left >= 8) {
			data.readFully(chunkHeader);
			left -= 8;
			String id = ascii(chunkHeader, 0, 4);
			long size = le32(chunkHeader, 4);
			if (size > left) {
				break;
			}
			if (id.equals("fmt ") || id.equals("LIST")) {
				byte[] chunk = new byte[(int) size];
				data.readFully(chunk);
				if (id.equals("fmt ") && (size >= 12)) {
					// The byte rate is at offset 8. Example: 16000 bytes/s give 128 kbit/s.
					metadata.bitrate = (int) (le32(chunk, 8) * 8 / 1000);
				} else if (id.equals("LIST") && (size >= 4) && ascii(chunk, 0, 4).equals("INFO")) {
					readInfo(chunk, metadata);
				}
			} else {
				skipFully(data, size);
			}
			left -= size;
			// Chunks are padded to an even size; the last one may lack its pad byte.
			if (((size & 1) != 0) && (left > 0)) {
				skipFully(data, 1);
				left--;
			}
		}
	}

	/**
	 * Takes the INAM entry (the title) from the entries of a LIST INFO chunk.
	 */
	private static void readInfo(byte[] chunk, IcyMetadata metadata) {
		int pos = 4;
		while (pos + 8 <= chunk.length) {
			String id = ascii(chunk, pos, 4);
			long length = le32(chunk, pos + 4);
			pos += 8;
			if (length > chunk.length - pos) {
				break;
			}
			if (id.equals("INAM")) {
				metadata.title = text(chunk, pos, (int) length, StandardCharsets.UTF_8);
				return;
			}
			pos += (int) (length + (length & 1));
		}
	}

	/**
	 * Takes the TIT2 frame (the title) from an ID3v2.3 or 2.4 tag; other versions give nothing. The
	 * tag size is syncsafe (7 bits a byte), and so are the frame sizes of 2.4; those of 2.3 are not.
	 */
	private static void readId3(DataInputStream data, byte[] header, long left,
			IcyMetadata metadata) throws IOException {
		int version = header[3];
		if ((version != 3) && (version != 4)) {
			return;
		}
		byte[] tag = new byte[(int) Math.min(syncsafe(header, 6), left)];
		data.readFully(tag);
		int pos = 0;
		if (((header[5] & 0x40) != 0) && (tag.length >= 4)) {
			// An extended header comes first: its 2.3 size leaves out its own 4 bytes.
			pos = (version == 4) ? syncsafe(tag, 0) : (int) be32(tag, 0) + 4;
		}
		while ((pos >= 0) && (pos + 10 <= tag.length) && (tag[pos] != 0)) {
			String id = ascii(tag, pos, 4);
			long size = (version == 4) ? syncsafe(tag, pos + 4) : be32(tag, pos + 4);
			pos += 10;
			if (size > tag.length - pos) {
				break;
			}
			if (id.equals("TIT2") && (size > 0)) {
				metadata.title = text(tag, pos + 1, (int) size - 1, id3Charset(tag[pos]));
				return;
			}
			pos += (int) size;
		}
	}

	/**
	 * The text encoding byte of an ID3v2 text frame: 0 Latin-1, 1 UTF-16 with a byte order mark,
	 * 2 UTF-16BE, 3 UTF-8.
	 */
	private static Charset id3Charset(byte encoding) {
		switch (encoding) {
		case 1:
			return StandardCharsets.UTF_16;
		case 2:
			return StandardCharsets.UTF_16BE;
		case 3:
			return StandardCharsets.UTF_8;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Decodes a tag's text up to its first NUL, trimmed.
	 */
	private static String text(byte[] bytes, int offset, int length, Charset charset) {
		String text = new String(bytes, offset, length, charset);
		int end = text.indexOf('\u0000');
		if (end >= 0) {
			text = text.substring(0, end);
		}
		return text.trim();
	}

	private static String ascii(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.US_ASCII);
	}

	private static long le32(byte[] b, int offset) {
		return (b[offset] & 0xffL) | ((b[offset + 1] & 0xffL) << 8)
			| ((b[offset + 2] & 0xffL) << 16) | ((b[offset + 3] & 0xffL) << 24);
	}

	private static long be32(byte[] b, int offset) {
		return ((b[offset] & 0xffL) << 24) | ((b[offset + 1] & 0xffL) << 16)
			| ((b[offset + 2] & 0xffL) << 8) | (b[offset + 3] & 0xffL);
	}

	private static int syncsafe(byte[] b, int offset) {
		return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14)
			| ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
	}

	/**
	 * Skips count bytes; a stream that can't skip is read instead.
	 */
	private static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}
}
