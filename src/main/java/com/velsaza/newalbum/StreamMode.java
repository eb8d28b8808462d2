package com.velsaza.newalbum;

/**
 * How a remote track is played: streamed, or downloaded into the cache first.
 */
enum StreamMode {
	STREAM,
	DOWNLOAD
}
