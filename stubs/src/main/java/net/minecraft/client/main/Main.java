package net.minecraft.client.main;

import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.fabric.FabricIconHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.standin.FolderModContainer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

/**
 * Stand-in for the game, started with Mod Menu's list open for the mod folders given as arguments.
 * Prints each mod's icon, then for 2 seconds of drawing the list, pixel 0,0 of every icon whenever
 * one changes, for example "500 ms: sample=FF00FF00".
 */
public final class Main {
	private Main() {
	}

	/**
	 * Unlike Minecraft's Main, this takes mod folders rather than game options as arguments and
	 * opens no window. It draws the list in a loop of roughly 16 ms sleeps for 2 seconds.
	 */
	public static void main(String[] args) throws Exception {
		FabricIconHandler iconHandler = new FabricIconHandler();
		List<String> ids = new ArrayList<>();
		List<ModListEntry> entries = new ArrayList<>();

		for (String folder : args) {
			FolderModContainer mod = new FolderModContainer(Path.of(folder));
			String id = mod.getMetadata().getId();
			DynamicTexture icon = mod.getIconPath() == null ? null : iconHandler.createIcon(mod, mod.getIconPath());

			if (icon == null) {
				System.out.println(id + ": no icon");
				continue;
			}

			System.out.println(id + ": " + icon.getClass().getSimpleName() + " " + icon.getPixels().getWidth() + "x"
					+ icon.getPixels().getHeight());
			ids.add(id);
			entries.add(new ModListEntry(icon));
		}

		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		long startMs = Util.getMillis();
		String shown = null;

		for (long nowMs = startMs; nowMs - startMs <= 2000L; nowMs = Util.getMillis()) {
			StringBuilder pixels = new StringBuilder();

			for (int row = 0; row < entries.size(); row++) {
				entries.get(row).extractContent(graphics, 0, 0, false, 0.0F);
			}

			for (int row = 0; row < entries.size(); row++) {
				pixels.append(' ').append(ids.get(row)).append('=')
						.append("%08X".formatted(entries.get(row).getIcon().getPixels().getPixel(0, 0)));
			}

			if (!pixels.toString().equals(shown)) {
				shown = pixels.toString();
				System.out.println((nowMs - startMs) + " ms:" + shown);
			}

			Thread.sleep(16L);
		}

		for (ModListEntry entry : entries) {
			entry.getIcon().close();
		}
	}
}
