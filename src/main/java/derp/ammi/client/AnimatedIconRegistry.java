/*
 * Keeps the live animated icons in an identity set and advances them all from one shared clock,
 * turning elapsed milliseconds into 50 ms animation ticks plus a fractional remainder.
 */
package derp.ammi.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.util.Util;

public final class AnimatedIconRegistry {
	private static final Set<AnimatedModIconTexture> TEXTURES = Collections.newSetFromMap(
			new IdentityHashMap<>()
	);

	private static final long FRAME_TICK_MS = 50L;

	private static long lastUpdateMs;
	private static long leftoverMs;

	private AnimatedIconRegistry() {
	}

	public static void register(AnimatedModIconTexture texture) {
		TEXTURES.add(texture);
	}

	public static void unregister(AnimatedModIconTexture texture) {
		TEXTURES.remove(texture);
	}

	/**
	 * Advances every registered icon by the wall-clock time elapsed since the last call.
	 */
	public static void tickAll() {
		long nowMs = Util.getMillis();

		// Zero marks the first call, which only starts the clock so no large first step is
		// applied.
		if (lastUpdateMs == 0L) {
			lastUpdateMs = nowMs;
			return;
		}

		long elapsedMs = nowMs - lastUpdateMs;

		if (elapsedMs < 0L) {
			lastUpdateMs = nowMs;
			leftoverMs = 0L;
			return;
		}

		lastUpdateMs = nowMs;
		leftoverMs += elapsedMs;

		// Example: 30 ms carried over plus 45 ms elapsed is 75 ms, giving 1 tick, 25 ms kept and a
		// partial of 0.5.
		long elapsedFrameTicks = leftoverMs / FRAME_TICK_MS;
		leftoverMs %= FRAME_TICK_MS;
		float partialFrameTick = leftoverMs / (float) FRAME_TICK_MS;

		// Iterating over a copy means a texture unregistering itself during the loop does not
		// disturb it.
		for (AnimatedModIconTexture texture : TEXTURES.toArray(AnimatedModIconTexture[]::new)) {
			if (!texture.isClosed()) {
				texture.tickAnimation(elapsedFrameTicks, partialFrameTick);
			}
		}
	}
}
