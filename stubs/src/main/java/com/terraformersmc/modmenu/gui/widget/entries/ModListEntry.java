package com.terraformersmc.modmenu.gui.widget.entries;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Stand-in for a row of Mod Menu's mod list. The list draws each row on every frame; here a row
 * draws nothing.
 */
public class ModListEntry {
	private final DynamicTexture icon;

	public ModListEntry(DynamicTexture icon) {
		this.icon = icon;
	}

	public DynamicTexture getIcon() {
		return icon;
	}

	public void extractContent(GuiGraphicsExtractor drawContext, int mouseX, int mouseY, boolean hovered, float delta) {
	}
}
