package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader's loaded mod.
 */
public interface ModContainer {
	ModMetadata getMetadata();

	/**
	 * For example, "assets/foo/icon.png" inside the mod. Empty when no such file exists.
	 */
	Optional<Path> findPath(String file);
}
