/*
 * Parses animation metadata JSON into a default frame time, an interpolate flag and an
 * unmodifiable frame list, and supplies a default for each part that is absent.
 */
package derp.ammi.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public record AnimationMetadata(
		int defaultFrameTime,
		boolean interpolate,
		List<Frame> frames
) {
	public record Frame(int index, int time) {
	}

	public static AnimationMetadata read(Reader reader, int fallbackFrameCount) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		JsonObject animation = root.has("animation")
				? root.getAsJsonObject("animation")
				: new JsonObject();

		// Frame times, both default and per-frame, are clamped to at least 1 so that advancing
		// frames always makes progress.
		int defaultFrameTime = Math.max(
				1,
				animation.has("frametime") ? animation.get("frametime").getAsInt() : 1
		);

		boolean interpolate = animation.has("interpolate")
				&& animation.get("interpolate").getAsBoolean();

		List<Frame> frames = new ArrayList<>();

		if (animation.has("frames")) {
			for (JsonElement element : animation.getAsJsonArray("frames")) {
				// An entry is either a bare frame index using the default time, or an object with
				// an index and an optional time.
				if (element.isJsonPrimitive()) {
					frames.add(new Frame(element.getAsInt(), defaultFrameTime));
					continue;
				}

				JsonObject object = element.getAsJsonObject();
				int index = object.get("index").getAsInt();
				int time = Math.max(
						1,
						object.has("time") ? object.get("time").getAsInt() : defaultFrameTime
				);

				frames.add(new Frame(index, time));
			}
		} else {
			for (int i = 0; i < fallbackFrameCount; i++) {
				frames.add(new Frame(i, defaultFrameTime));
			}
		}

		// An empty frames array also falls back to one frame per strip frame, so 3 frames with
		// frametime 2 give (0,2), (1,2), (2,2).
		if (frames.isEmpty()) {
			for (int i = 0; i < fallbackFrameCount; i++) {
				frames.add(new Frame(i, defaultFrameTime));
			}
		}

		return new AnimationMetadata(defaultFrameTime, interpolate, List.copyOf(frames));
	}
}
