package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader, run as a Java agent before the game's main class: reads every
 * fabric.mod.json on the class path, adds its mixin configs, applies the mixins as classes load,
 * then calls each "client" entrypoint.
 */
public final class LoaderAgent {
	private LoaderAgent() {
	}

	public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
		System.setProperty("mixin.service", StandInMixinService.class.getName());
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

		List<String> entrypoints = new ArrayList<>();

		for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
			JsonObject mod;

			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				mod = JsonParser.parseReader(reader).getAsJsonObject();
			}

			if (mod.has("mixins")) {
				for (JsonElement config : mod.getAsJsonArray("mixins")) {
					Mixins.addConfiguration(config.getAsString());
				}
			}

			JsonObject entrypointLists = mod.getAsJsonObject("entrypoints");

			if (entrypointLists != null && entrypointLists.has("client")) {
				// Each client entry and each mixins entry must be a plain string, since
				// getAsString fails on the object forms that Fabric Loader also accepts, such as
				// {"adapter", "value"} for entrypoints.
				for (JsonElement entrypoint : entrypointLists.getAsJsonArray("client")) {
					entrypoints.add(entrypoint.getAsString());
				}
			}
		}

		IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).startDefaultPhase();
		instrumentation.addTransformer(new MixinClassTransformer(transformer));

		for (String entrypoint : entrypoints) {
			((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
		}
	}

	private record MixinClassTransformer(IMixinTransformer transformer) implements ClassFileTransformer {
		@Override
		public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
			if (loader != ClassLoader.getSystemClassLoader() || name == null || name.startsWith("org/spongepowered/")
					|| name.startsWith("org/objectweb/") || name.startsWith("net/fabricmc/loader/standin/")) {
				return null;
			}

			try {
				return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
			} catch (Throwable t) {
				// The JVM would drop this error and load the class unchanged. Like the game, stop instead.
				t.printStackTrace();
				Runtime.getRuntime().halt(1);
				return null;
			}
		}
	}
}
