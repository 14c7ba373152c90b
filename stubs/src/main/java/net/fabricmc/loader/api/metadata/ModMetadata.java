package net.fabricmc.loader.api.metadata;

/**
 * Stand-in for Fabric Loader's mod metadata, read from a mod's fabric.mod.json.
 */
public interface ModMetadata {
	String getId();
}
