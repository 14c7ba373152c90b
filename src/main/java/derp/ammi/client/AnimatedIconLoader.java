/*
 * Builds an animated icon texture from a mod's files. It looks first for a ".animation" variant of
 * the icon path and then for the icon path itself, and each counts only when a matching ".mcmeta"
 * file sits beside it. The chosen image is read as a vertical strip of square frames, checked, and
 * its frame count derived; the metadata is parsed against that count and the strip is handed to a
 * new texture. A null result means no such file pair was found, while malformed files raise an
 * exception.
 */
package derp.ammi.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;

public final class AnimatedIconLoader {
	private AnimatedIconLoader() {
	}

	public static AnimatedModIconTexture tryCreate(ModContainer iconSource, String iconPath) throws Exception {
		Candidate candidate = findCandidate(iconSource, iconPath);

		if (candidate == null) {
			return null;
		}

		// Only the stream is closed here. The strip goes to the texture, which closes it in
		// close(). Until the texture holds it, a failure closes it here.
		try (InputStream imageStream = Files.newInputStream(candidate.imagePath())) {
			NativeImage strip = NativeImage.read(imageStream);

			try {
				validateStrip(strip, candidate.imagePath());

				// Frames are square, so a 16x64 strip gives 64 / 16 = 4 frames; validateStrip has
				// already ensured this divides evenly and is at least 1.
				int frameCount = strip.getHeight() / strip.getWidth();
				AnimationMetadata metadata;

				try (Reader reader = Files.newBufferedReader(candidate.mcmetaPath(), StandardCharsets.UTF_8)) {
					metadata = AnimationMetadata.read(reader, frameCount);
				}

				String debugName = sanitize(iconSource.getMetadata().getId() + "/" + candidate.resourcePath());

				return new AnimatedModIconTexture(debugName, strip, metadata);
			} catch (Exception e) {
				strip.close();
				throw e;
			}
		}
	}

	private static Candidate findCandidate(ModContainer iconSource, String iconPath) {
		String animationPath = insertBeforeExtension(iconPath);
		Optional<Path> animationImage = iconSource.findPath(animationPath);
		Optional<Path> animationMeta = iconSource.findPath(animationPath + ".mcmeta");

		if (animationImage.isPresent() && animationMeta.isPresent()) {
			return new Candidate(animationPath, animationImage.get(), animationMeta.get());
		}

		Optional<Path> directImage = iconSource.findPath(iconPath);
		Optional<Path> directMeta = iconSource.findPath(iconPath + ".mcmeta");

		if (directImage.isPresent() && directMeta.isPresent()) {
			return new Candidate(iconPath, directImage.get(), directMeta.get());
		}

		return null;
	}

	/**
	 * Puts ".animation" before the last dot, so "assets/x/icon.png" becomes
	 * "assets/x/icon.animation.png"; a path with no dot just gets the suffix appended.
	 */
	private static String insertBeforeExtension(String path) {
		int dot = path.lastIndexOf('.');

		if (dot < 0) {
			return path + ".animation";
		}

		return path.substring(0, dot) + ".animation" + path.substring(dot);
	}

	private static void validateStrip(NativeImage image, Path path) {
		int width = image.getWidth();
		int height = image.getHeight();

		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("Animated icon has invalid size: " + path);
		}

		if (height % width != 0) {
			throw new IllegalStateException("Animated icon height must be a multiple of width: " + path);
		}
	}

	/**
	 * Lower-cases, then turns every character outside a-z, 0-9, '/', '.', '_' and '-' into '_' so
	 * the name can serve as an identifier path, e.g. "My Mod" becomes "my_mod".
	 */
	private static String sanitize(String value) {
		return value.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
	}

	private record Candidate(String resourcePath, Path imagePath, Path mcmetaPath) {
	}
}
