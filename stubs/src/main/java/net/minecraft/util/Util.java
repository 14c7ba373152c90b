package net.minecraft.util;

import java.util.function.LongSupplier;

/**
 * Stand-in for Minecraft's Util: its millisecond clock alone.
 */
public final class Util {
	/**
	 * A monotonic clock in milliseconds. A test may replace it with its own.
	 */
	public static LongSupplier timeSource = () -> System.nanoTime() / 1_000_000L;

	private Util() {
	}

	public static long getMillis() {
		return timeSource.getAsLong();
	}
}
