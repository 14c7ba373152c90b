package net.fabricmc.loader.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in loader's mod that lies in a folder: its fabric.mod.json ("id", "icon") and the files it
 * names.
 */
public final class FolderModContainer implements ModContainer {
	private final Path folder;
	private final JsonObject json;

	public FolderModContainer(Path folder) throws IOException {
		this.folder = folder;

		try (Reader reader = Files.newBufferedReader(folder.resolve("fabric.mod.json"))) {
			this.json = JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	@Override
	public ModMetadata getMetadata() {
		return () -> json.get("id").getAsString();
	}

	@Override
	public Optional<Path> findPath(String file) {
		Path path = folder.resolve(file);
		return Files.exists(path) ? Optional.of(path) : Optional.empty();
	}

	/**
	 * The icon path that fabric.mod.json gives, or null.
	 */
	public String getIconPath() {
		return json.has("icon") ? json.get("icon").getAsString() : null;
	}
}
