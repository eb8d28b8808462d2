package com.velsaza.newalbum;

final class EqualsUtil {
	private EqualsUtil() {}

	/**
	 * <p>Returns {@code true} if both are null or {@code a.equals(b)}.</p>
	 */
	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
