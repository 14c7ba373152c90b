/*
 * Client entry point with no startup work; MOD_ID namespaces animated icon texture names.
 */
package derp.ammi.client;

import net.fabricmc.api.ClientModInitializer;

public class AnimatedModMenuIcons implements ClientModInitializer {
	public static final String MOD_ID = "ammi";

	@Override
	public void onInitializeClient() {
	}
}
