package com.velsaza.newalbum;

/**
 * <p>Formats a playback time for the music controls.</p>
 */
final class TimeFormatter {
	private TimeFormatter() {}

	/**
	 * <p>Gives minutes and seconds, with hours in front from one hour on: 0 gives "0:00", 65,000
	 * gives "1:05", 3,723,000 gives "1:02:03". Parts of a second are dropped, and a negative time
	 * (an unknown duration) gives "0:00".</p>
	 * @param millis The time in milliseconds.
	 * @return The formatted time.
	 */
	static String format(int millis) {
		final int totalSeconds = millis < 0 ? 0 : millis / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		final StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append(':');
			if (minutes < 10) {
				sb.append('0');
			}
		}
		sb.append(minutes).append(':');
		if (seconds < 10) {
			sb.append('0');
		}
		return sb.append(seconds).toString();
	}
}
