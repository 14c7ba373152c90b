/*
 * Tests that a mod icon with an mcmeta file, loaded through Mod Menu's FabricIconHandler, becomes
 * an animated texture whose visible frame follows the mcmeta timing on a clock the tests drive.
 * Each test writes PNG strips and mcmeta text into a temporary mod folder and creates the icon. It
 * then calls drawListAt, which sets the shared static clock and draws list rows, and reads one
 * pixel of the texture to see which frame is shown. The clock is hooked into Util once for the
 * class. Before every test, a fabric.mod.json is written and one draw at 1 ms sets the baseline
 * that later times count from.
 */
package derp.ammi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.fabric.FabricIconHandler;

import derp.ammi.client.AnimationMetadata.Frame;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.loader.standin.FolderModContainer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs under the loader stand-in (see pom.xml), so Mod Menu's classes carry the mod's mixins. One
 * tick is 50 ms of the test clock.
 */
class AnimatedModMenuIconsTest {
	/**
	 * Width and frame height of every strip in pixels, so a strip with SIZE * n rows holds n
	 * square frames.
	 */
	private static final int SIZE = 4;
	/**
	 * Opaque colours in ARGB order, the order getPixel returns, so assertions compare them
	 * directly.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;

	/**
	 * Static because the lambda installed in useTestClock outlives any one test instance and reads
	 * it on every Util.getMillis call.
	 */
	private static long nowMs;

	@TempDir
	Path mod;

	/**
	 * JUnit makes a new instance per test, so this handler and its cache hold only the current
	 * test's icons.
	 */
	private final FabricIconHandler iconHandler = new FabricIconHandler();

	@BeforeAll
	static void useTestClock() {
		Util.timeSource = () -> nowMs;
	}

	@BeforeEach
	void startClock() throws Exception {
		// FolderModContainer parses fabric.mod.json in its constructor, so the file must exist
		// before any createIcon call.
		write("fabric.mod.json", "{\"id\": \"test\"}");
		// 1 ms is before any time a test uses, so the registry takes it as a new baseline.
		drawListAt(1L);
	}

	@Test
	void modLoadsAndAnimatesIcon() throws Exception {
		// Reads the mod's own fabric.mod.json from the class path, the same file the loader agent
		// takes the mixin configs and client entrypoint from.
		JsonObject fabricMod = JsonParser.parseReader(new InputStreamReader(
				ClassLoader.getSystemResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals(AnimatedModMenuIcons.MOD_ID, fabricMod.get("id").getAsString());
		assertEquals(AnimatedModMenuIcons.class.getName(),
				fabricMod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString());
		assertEquals("ammi.mixins.json", fabricMod.getAsJsonArray("mixins").get(0).getAsString());

		strip("icon.png", SIZE * 2, RED, GREEN);
		write("icon.png.mcmeta", "{}");
		// Two square frames plus an empty mcmeta are enough to get an animated texture.
		assertInstanceOf(AnimatedModIconTexture.class, createIcon());
	}

	@Test
	void animationImageWinsOnlyWithItsMcmeta() throws Exception {
		strip("icon.png", SIZE * 2, RED, GREEN);
		write("icon.png.mcmeta", "{}");
		strip("icon.animation.png", SIZE * 2, BLUE, GREEN);
		write("icon.animation.png.mcmeta", "{}");
		// With both the animation image and its mcmeta present, the icon is built from
		// icon.animation.png and shows its first frame, cut to one SIZE square.
		DynamicTexture icon = createIcon();
		assertEquals(BLUE, shown(icon));
		assertEquals(SIZE, icon.getPixels().getWidth());
		assertEquals(SIZE, icon.getPixels().getHeight());

		// Without its mcmeta, icon.animation.png no longer wins and icon.png's strip is animated
		// instead.
		Files.delete(mod.resolve("icon.animation.png.mcmeta"));
		DynamicTexture plain = createIcon();
		assertInstanceOf(AnimatedModIconTexture.class, plain);
		assertEquals(RED, shown(plain));
	}

	@Test
	void framesAdvanceByMcmetaTimingWhateverTheRows() throws Exception {
		strip("icon.png", SIZE * 3, RED, GREEN, BLUE);
		write("icon.png.mcmeta", "{\"animation\": {\"frametime\": 2, \"frames\": [0, {\"index\": 2, \"time\": 3}, 1]}}");
		DynamicTexture icon = createIcon();

		// Frame 0 for ticks 0-1, frame 2 for ticks 2-4, frame 1 for ticks 5-6, then frame 0.
		drawListAt(99L);
		assertEquals(RED, shown(icon));
		drawListAt(201L);
		assertEquals(BLUE, shown(icon));
		drawListAt(251L);
		assertEquals(GREEN, shown(icon));
		drawListAt(351L);
		assertEquals(RED, shown(icon));
	}

	@Test
	void interpolateBlendsTowardTheNextFrame() throws Exception {
		strip("icon.png", SIZE * 2, 0xFF000000, 0xFFFFFFFF);
		write("icon.png.mcmeta", "{\"animation\": {\"frametime\": 4, \"interpolate\": true}}");
		DynamicTexture icon = createIcon();

		// 1.5 of 4 ticks from black to white: 255 * 0.375 = 95.6, rounded to 0x60.
		drawListAt(76L);
		assertEquals(0xFF606060, shown(icon));
		// Halfway through the last frame, back toward the first.
		drawListAt(301L);
		// 300 ms is tick 6, two of frame 1's four ticks, so white blended halfway to black is
		// 127.5, rounded to 0x80.
		assertEquals(0xFF808080, shown(icon));
	}

	@Test
	void staticIconStaysWithoutAValidAnimation() throws Exception {
		strip("icon.png", SIZE * 2, RED, GREEN);
		assertStaticIcon(SIZE * 2);
		write("icon.png.mcmeta", "{");
		assertStaticIcon(SIZE * 2);
		// Five rows over a width of four cannot split into square frames, so even a valid mcmeta
		// leaves the icon static.
		strip("icon.png", SIZE + 1, RED, GREEN);
		write("icon.png.mcmeta", "{}");
		assertStaticIcon(SIZE + 1);
	}

	@Test
	void secondCreateIconReturnsCachedTexture() throws Exception {
		strip("icon.png", SIZE * 2, RED, GREEN);
		write("icon.png.mcmeta", "{}");
		assertSame(createIcon(), createIcon());
	}

	@Test
	void closedIconIsNoLongerAdvanced() throws Exception {
		strip("icon.png", SIZE * 2, RED, GREEN);
		write("icon.png.mcmeta", "{}");
		AnimatedModIconTexture icon = (AnimatedModIconTexture) createIcon();
		icon.close();
		assertTrue(icon.isClosed());
		// Advancing it would read its freed strip and throw.
		drawListAt(101L);
	}

	@Test
	void metadataDefaults() {
		// An empty mcmeta gives frametime 1, no interpolation, and one frame per strip row in row
		// order.
		assertEquals(new AnimationMetadata(1, false, List.of(new Frame(0, 1), new Frame(1, 1))),
				AnimationMetadata.read(new StringReader("{}"), 2));
		// A frametime of 0 and a negative frame time both fall back to 1, and the listed frame
		// order is kept.
		assertEquals(new AnimationMetadata(1, false, List.of(new Frame(1, 1), new Frame(0, 1))),
				AnimationMetadata.read(new StringReader(
						"{\"animation\": {\"frametime\": 0, \"frames\": [{\"index\": 1, \"time\": -3}, 0]}}"), 2));
		// An empty frames list counts as no list, so every row plays for the given frametime of 3.
		assertEquals(List.of(new Frame(0, 3), new Frame(1, 3)), AnimationMetadata.read(new StringReader(
				"{\"animation\": {\"frametime\": 3, \"frames\": []}}"), 2).frames());
	}

	@Test
	void frameIndexOutsideStripShowsFrameZero() throws Exception {
		strip("icon.png", SIZE * 2, RED, GREEN);
		write("icon.png.mcmeta", "{\"animation\": {\"frames\": [1, 5]}}");
		DynamicTexture icon = createIcon();
		assertEquals(GREEN, shown(icon));
		// Tick 1 reaches listed index 5, which lies past the two-frame strip and so shows frame 0.
		drawListAt(51L);
		assertEquals(RED, shown(icon));
	}

	@Test
	void registryTakesFirstTickAndClockGoingBackAsBaseline() throws Exception {
		strip("icon.png", SIZE * 3, RED, GREEN, BLUE);
		write("icon.png.mcmeta", "{}");
		DynamicTexture icon = createIcon();

		// Going back drops the 40 ms carried, so 40 ms more is still under a tick.
		drawListAt(41L);
		drawListAt(21L);
		drawListAt(61L);
		assertEquals(RED, shown(icon));

		// Charging the 1000 ms since 0 would show frame 20 % 3 = 2.
		Field lastUpdateMs = AnimatedIconRegistry.class.getDeclaredField("lastUpdateMs");
		lastUpdateMs.setAccessible(true);
		// Resetting the private static field to 0 makes the registry treat the next draw as its
		// first tick.
		lastUpdateMs.setLong(null, 0L);
		drawListAt(1000L);
		assertEquals(RED, shown(icon));
	}

	/**
	 * Passes only for an exact DynamicTexture, not a subclass, that holds the whole image of the
	 * given height.
	 */
	private void assertStaticIcon(int height) throws Exception {
		DynamicTexture icon = new FabricIconHandler().createIcon(new FolderModContainer(mod), "icon.png");
		assertEquals(DynamicTexture.class, icon.getClass());
		assertEquals(height, icon.getPixels().getHeight());
	}

	private DynamicTexture createIcon() throws Exception {
		return iconHandler.createIcon(new FolderModContainer(mod), "icon.png");
	}

	/**
	 * Draws three rows of the list at the given time, as the list does on every frame.
	 */
	private static void drawListAt(long ms) {
		// Set before drawing, so every Util.getMillis call made during the draw sees the new time.
		nowMs = ms;

		// Several rows drawn at one time stand for one frame of the list, and the expected frames
		// only hold if that time advances each animation once rather than once per row.
		for (int row = 0; row < 3; row++) {
			new ModListEntry(null).extractContent(new GuiGraphicsExtractor(), 0, 0, false, 0.0F);
		}
	}

	private static int shown(DynamicTexture icon) {
		// Frames are solid colours, so any pixel of the shown SIZE square gives the frame's
		// colour, or an even blend of two colours when interpolating.
		return icon.getPixels().getPixel(SIZE - 1, SIZE - 1);
	}

	/**
	 * A strip SIZE wide of solid square frames. Rows past the last frame repeat its colour.
	 */
	private void strip(String file, int height, int... frameColors) throws Exception {
		BufferedImage image = new BufferedImage(SIZE, height, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < SIZE; x++) {
				// Row y belongs to frame y / SIZE, clamped to the last colour, so with height SIZE
				// + 1 and two colours, row 4 is the second colour.
				image.setRGB(x, y, frameColors[Math.min(y / SIZE, frameColors.length - 1)]);
			}
		}

		ImageIO.write(image, "png", mod.resolve(file).toFile());
	}

	private void write(String file, String text) throws Exception {
		Files.writeString(mod.resolve(file), text);
	}
}
