/*
 * Returns increasing ints from one shared atomic counter, starting at 1, so concurrent callers get
 * distinct codes.
 */
package net.obdevia.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call in this process.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
