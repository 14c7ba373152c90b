package com.terraformersmc.modmenu.util.mod.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Stand-in for Mod Menu's icon loader: a mod's icon becomes a static texture, cached by its path.
 */
public class FabricIconHandler {
	private final Map<Path, DynamicTexture> modIconCache = new HashMap<>();

	/**
	 * Returns null when the mod has no readable icon at iconPath.
	 */
	public DynamicTexture createIcon(ModContainer iconSource, String iconPath) {
		Optional<Path> path = iconSource.findPath(iconPath);

		if (path.isEmpty()) {
			return null;
		}

		try (InputStream stream = Files.newInputStream(path.get())) {
			DynamicTexture texture = new DynamicTexture(path.get()::toString, NativeImage.read(stream));
			cacheModIcon(path.get(), texture);
			return texture;
		} catch (IOException e) {
			return null;
		}
	}

	DynamicTexture getCachedModIcon(Path path) {
		return modIconCache.get(path);
	}

	void cacheModIcon(Path path, DynamicTexture texture) {
		modIconCache.put(path, texture);
	}
}
