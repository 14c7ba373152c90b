package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Minecraft's native image: ARGB pixels in a Java array, PNGs decoded by javax.imageio.
 * Once closed, any use of the pixels fails.
 */
public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private int[] pixels;

	/**
	 * useCalloc is ignored here, and the pixels always start zeroed as every new Java array does,
	 * whereas Minecraft's image leaves its memory uncleared when it is false.
	 */
	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream stream) throws IOException {
		BufferedImage decoded = ImageIO.read(stream);

		if (decoded == null) {
			throw new IOException("Not a readable image");
		}

		NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
		decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels[index(x, y)];
	}

	public void setPixel(int x, int y, int color) {
		pixels[index(x, y)] = color;
	}

	private int index(int x, int y) {
		if (pixels == null) {
			throw new IllegalStateException("Image is closed");
		}

		if (x < 0 || y < 0 || x >= width || y >= height) {
			throw new IllegalArgumentException("Pixel " + x + "," + y + " is outside " + width + "x" + height);
		}

		return x + y * width;
	}

	@Override
	public void close() {
		pixels = null;
	}
}
