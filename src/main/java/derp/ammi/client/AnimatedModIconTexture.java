/*
 * Shows one frame at a time from a vertical strip of square frames. It either switches whole
 * frames when their tick time runs out or, with interpolation, blends the current frame toward the
 * next on every tick call. The registry drives it through tickAnimation. The texture owns the
 * strip, closes it, and marks itself closed so the registry skips it.
 */
package derp.ammi.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class AnimatedModIconTexture extends DynamicTexture {
	private final NativeImage strip;
	private final NativeImage frameImage;

	private final int frameSize;
	private final int sourceFrameCount;

	private final List<AnimationMetadata.Frame> frames;
	private final boolean interpolate;

	private int framePointer;
	private long frameTicks;

	private boolean closed;

	public AnimatedModIconTexture(String debugName, NativeImage strip, AnimationMetadata metadata) {
		// The backing image is square with the strip's width as its side, and getPixels then
		// returns it as frameImage.
		super(textureName(debugName), new NativeImage(strip.getWidth(), strip.getWidth(), false));

		this.strip = strip;
		this.frameImage = getPixels();

		this.frameSize = strip.getWidth();
		this.sourceFrameCount = strip.getHeight() / strip.getWidth();

		this.frames = metadata.frames();
		this.interpolate = metadata.interpolate();

		// The frame list is never empty here: the loader's checks give at least one source frame,
		// and the metadata falls back to one entry per source frame.
		copyFrame(frames.getFirst().index());
		upload();
	}

	private static Supplier<String> textureName(String debugName) {
		return () -> Identifier.fromNamespaceAndPath(AnimatedModMenuIcons.MOD_ID, debugName).toString();
	}

	public void tickAnimation(long elapsedFrameTicks, float partialFrameTick) {
		if (frames.size() <= 1) {
			return;
		}

		boolean changedFrame = false;

		if (elapsedFrameTicks > 0L) {
			frameTicks += elapsedFrameTicks;

			// Each frame time is at least 1, so the loop ends; with times 2 and 3, pointer 0 and 4
			// elapsed ticks, it moves to frame 1 with 2 ticks left over.
			while (frameTicks >= frames.get(framePointer).time()) {
				frameTicks -= frames.get(framePointer).time();
				framePointer = (framePointer + 1) % frames.size();
				changedFrame = true;
			}
		}

		// Interpolation redraws and uploads on every call, even without a new tick, since the
		// partial tick keeps changing the blend.
		if (interpolate) {
			AnimationMetadata.Frame current = frames.get(framePointer);
			float progress = (frameTicks + partialFrameTick) / current.time();

			copyInterpolatedFrame(current.index(), getNextFrame().index(), progress);
			upload();
		} else if (changedFrame) {
			copyFrame(frames.get(framePointer).index());
			upload();
		}
	}

	private AnimationMetadata.Frame getNextFrame() {
		return frames.get((framePointer + 1) % frames.size());
	}

	/**
	 * Copies one frame of the strip into the square backing image.
	 */
	private void copyFrame(int frameIndex) {
		frameIndex = normalizeFrameIndex(frameIndex);

		int sourceY = frameIndex * frameSize;

		for (int y = 0; y < frameSize; y++) {
			for (int x = 0; x < frameSize; x++) {
				frameImage.setPixel(x, y, strip.getPixel(x, sourceY + y));
			}
		}
	}

	private void copyInterpolatedFrame(int fromFrameIndex, int toFrameIndex, float progress) {
		fromFrameIndex = normalizeFrameIndex(fromFrameIndex);
		toFrameIndex = normalizeFrameIndex(toFrameIndex);

		progress = Math.max(0.0F, Math.min(1.0F, progress));

		int fromY = fromFrameIndex * frameSize;
		int toY = toFrameIndex * frameSize;

		for (int y = 0; y < frameSize; y++) {
			for (int x = 0; x < frameSize; x++) {
				int from = strip.getPixel(x, fromY + y);
				int to = strip.getPixel(x, toY + y);

				frameImage.setPixel(x, y, lerpPixel(from, to, progress));
			}
		}
	}

	/**
	 * Indices the strip does not contain fall back to frame 0 instead of reading outside it.
	 */
	private int normalizeFrameIndex(int frameIndex) {
		if (frameIndex < 0 || frameIndex >= sourceFrameCount) {
			return 0;
		}

		return frameIndex;
	}

	/**
	 * Blends each 8-bit lane on its own, so the result does not depend on the channel order of the
	 * packed pixel; halfway between 0 and 255 gives 0 + round(127.5) = 128.
	 */
	private static int lerpPixel(int from, int to, float progress) {
		int a = lerpChannel((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, progress);
		int r = lerpChannel((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, progress);
		int g = lerpChannel((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, progress);
		int b = lerpChannel(from & 0xFF, to & 0xFF, progress);

		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int lerpChannel(int from, int to, float progress) {
		return from + Math.round((to - from) * progress);
	}

	@Override
	public void close() {
		closed = true;

		AnimatedIconRegistry.unregister(this);

		strip.close();
		super.close();
	}

	public boolean isClosed() {
		return closed;
	}
}
