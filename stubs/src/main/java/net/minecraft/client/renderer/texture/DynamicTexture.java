package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's texture backed by a NativeImage. There is no GPU here, so upload()
 * does nothing.
 */
public class DynamicTexture implements AutoCloseable {
	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
	}

	public NativeImage getPixels() {
		return pixels;
	}

	public void upload() {
	}

	@Override
	public void close() {
		pixels.close();
	}
}
