/*
 * Hooks the start of Mod Menu's icon creation so that a mod with animation files gets an animated
 * texture instead of the static one. It resolves the same cache key the loader would pick and
 * returns a cached texture for it if present. Otherwise it builds, caches and registers a new
 * animated texture for ticking. When no animation files exist or any error occurs, the call is not
 * cancelled, so Mod Menu creates its icon as usual.
 */
package derp.ammi.client.mixin;

import com.terraformersmc.modmenu.util.mod.fabric.FabricIconHandler;

import derp.ammi.client.AnimatedIconLoader;
import derp.ammi.client.AnimatedIconRegistry;
import derp.ammi.client.AnimatedModIconTexture;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FabricIconHandler.class, remap = false)
public abstract class FabricIconHandlerMixin {
	@Shadow
	abstract DynamicTexture getCachedModIcon(Path path);

	@Shadow
	abstract void cacheModIcon(Path path, DynamicTexture texture);

	@Inject(
			method = "createIcon",
			at = @At("HEAD"),
			cancellable = true
	)
	private void ammi$createAnimatedIcon(
			ModContainer iconSource,
			String iconPath,
			CallbackInfoReturnable<DynamicTexture> cir
	) {
		try {
			// The cache key is the ".animation" image if it and its .mcmeta exist, else the plain
			// icon path. It must match the path the loader chose.
			Optional<Path> cachePath = ammi$findCachePath(iconSource, iconPath);

			if (cachePath.isPresent()) {
				DynamicTexture cached = this.getCachedModIcon(cachePath.get());

				if (cached != null) {
					cir.setReturnValue(cached);
					return;
				}
			}

			AnimatedModIconTexture texture = AnimatedIconLoader.tryCreate(iconSource, iconPath);

			if (texture != null) {
				cachePath.ifPresent(path -> this.cacheModIcon(path, texture));

				// Registration is what lets the draw hook tick the texture; close() removes it
				// again.
				AnimatedIconRegistry.register(texture);
				cir.setReturnValue(texture);
			}
		} catch (Throwable ignored) {
			// Leave Mod Menu behavior untouched.
		}
	}

	@Unique
	private static Optional<Path> ammi$findCachePath(ModContainer iconSource, String iconPath) {
		String animationPath = ammi$insertBeforeExtension(iconPath);
		Optional<Path> animationImage = iconSource.findPath(animationPath);

		if (animationImage.isPresent() && iconSource.findPath(animationPath + ".mcmeta").isPresent()) {
			return animationImage;
		}

		return iconSource.findPath(iconPath);
	}

	/**
	 * Must produce the same path as the loader's insertBeforeExtension, or the cache key and the
	 * loaded image would disagree.
	 */
	@Unique
	private static String ammi$insertBeforeExtension(String path) {
		int dot = path.lastIndexOf('.');

		if (dot < 0) {
			return path + ".animation";
		}

		return path.substring(0, dot) + ".animation" + path.substring(dot);
	}
}
