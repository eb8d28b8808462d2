package com.velsaza.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Hands out PendingIntent request codes, so two PendingIntents made from alike intents do not
 * match and replace each other.</p>
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {}

	/**
	 * @return A code no earlier call in this process returned.
	 */
	static int next() {
		return lastCode.incrementAndGet();
	}
}
