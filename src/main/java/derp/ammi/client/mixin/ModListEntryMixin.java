/*
 * Uses the drawing of each Mod Menu list entry as the clock signal for animated icons.
 */
package derp.ammi.client.mixin;

import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;

import derp.ammi.client.AnimatedIconRegistry;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModListEntry.class, remap = false)
public abstract class ModListEntryMixin {
	/**
	 * Advances animated icons whenever a mod list entry is drawn.
	 */
	@Inject(method = "extractContent", at = @At("HEAD"))
	private void ammi$tickAnimatedIcons(
			GuiGraphicsExtractor drawContext,
			int mouseX,
			int mouseY,
			boolean hovered,
			float delta,
			CallbackInfo ci
	) {
		// Runs once per drawn entry, so several calls can come in one screen redraw; tickAll
		// counts real elapsed time, so the extra calls add no ticks.
		AnimatedIconRegistry.tickAll();
	}
}
