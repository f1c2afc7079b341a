/*
 * Validates an animation file and turns it into a bundle: a numeric id, a name, the normalized
 * JSON text, and parsed player and npc clips. A strict reader enforces nesting, node-count and
 * duplicate-key limits. Then top-level fields are checked, each role track is built and checked,
 * how the two tracks fit together is checked, and the object is re-serialized. The id and the
 * fingerprint are both SHA-256 of the normalized text.
 */
package pro.lordara.lovsplayer.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import pro.lordara.lovsplayer.npc.NpcBone;

public record AnimationBundle(int action, String name, String json, Clip player, Clip npc, AnimationCategory category) {
	/**
	 * Counted in UTF-8 bytes (524288), not chars, and applied both to the source and to the
	 * normalized output.
	 */
	public static final int MAX_BYTES = 512 * 1024;

	public AnimationBundle(int action, String name, String json, Clip player, Clip npc) {
		this(action, name, json, player, npc, AnimationCategory.PAIRED);
	}
	public static final int MAX_DURATION = 4800;

	public static AnimationBundle parse(String source, String fallbackName) {
		return parse(source, fallbackName, null);
	}

	public static AnimationBundle parse(String source, String fallbackName, AnimationCategory fileCategory) {
		require(source.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES, "File exceeds 512 KiB");
		JsonObject root;
		try (JsonReader reader = new JsonReader(new StringReader(source))) {
			reader.setLenient(false);
			JsonElement parsed = read(reader, 0, new int[] {0});
			// Rejects any token left after the first value, and any root that is an array or a
			// primitive.
			require(reader.peek() == JsonToken.END_DOCUMENT && parsed.isJsonObject(), "Expected one JSON object");
			root = parsed.getAsJsonObject();
		} catch (IOException | IllegalStateException exception) {
			throw new IllegalArgumentException("Invalid JSON", exception);
		}

		require(!root.has("format") || integer(root.get("format")) == 1, "Unsupported format");
		AnimationCategory category = fileCategory == null ? AnimationCategory.PAIRED : fileCategory;
		// A declared category must exactly match a folder name and, when a folder category was
		// given, must equal it.
		if (root.has("category")) {
			String declared = root.get("category").getAsString();
			category = Arrays.stream(AnimationCategory.values())
					.filter(item -> item.folder.equals(declared)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown category"));
			require(fileCategory == null || fileCategory == category, "Animation category does not match its folder");
		}
		// SOLO is refused whether it came from the folder or from the file.
		require(category != AnimationCategory.SOLO, "Solo tracks are not connected yet");
		// Only DOWNED keeps the key, even when the category came only from the folder. PAIRED
		// drops it, so declaring it or not yields the same normalized text and id.
		if (category == AnimationCategory.DOWNED)
			root.addProperty("category", category.folder);
		else
			root.remove("category");
		String name = root.has("name") ? root.get("name").getAsString() : fallbackName;
		// length() counts UTF-16 units, so 64 is a char limit. ISO control characters and the
		// section sign are refused.
		require(name != null && !name.isBlank() && name.length() <= 64
				&& name.codePoints().noneMatch(ch -> Character.isISOControl(ch) || ch == '\u00a7'),
				"Name must contain 1-64 plain characters");
		root.addProperty("name", name);
		root.addProperty("format", 1);

		Clip player = track(root.get("player"));
		Clip npc = track(root.get("npc"));
		String interpolation = root.has("interpolation") ? root.get("interpolation").getAsString() : "native";
		require(interpolation.equals("native") || interpolation.equals("c1"), "Unknown interpolation");
		String playerRig = root.has("playerRig") ? root.get("playerRig").getAsString() : "player";
		require(playerRig.equals("player") || playerRig.equals("companion_duet"), "Unknown player rig");
		// Both tracks get the same interpolation flag, but only the player track can receive the
		// companion_duet rig flag.
		player.playback(interpolation.equals("c1"), playerRig.equals("companion_duet"));
		npc.playback(interpolation.equals("c1"), false);
		// The scene lasts as long as the longer track. The npc join tick must fall inside it, and
		// a touch pause (negative means none) may not come before the join.
		int duration = Math.max(player.duration, npc.duration);
		require(npc.joinTick() < duration, "Join tick is outside the scene");
		require(npc.pauseTick() < 0 || npc.pauseTick() >= npc.joinTick(),
				"Touch pause must follow the player join");
		// Loop markers belong on the npc track. The player track may repeat them only with
		// identical values, may not carry them alone, and must last at least to the loop end.
		if (npc.original.hasSceneLoop()) {
			int loopStart = npc.original.sceneLoopStart, loopEnd = npc.original.sceneLoopEnd;
			require(npc.joinTick() < loopEnd, "Player must join before the loop endpoint");
			require(loopEnd <= player.duration, "Player track ends before the loop endpoint");
			require(!player.original.hasSceneLoop() || player.original.sceneLoopStart == loopStart
					&& player.original.sceneLoopEnd == loopEnd,
					"Both role tracks must use the same loop markers");
		} else {
			require(!player.original.hasSceneLoop(), "Loop markers must be present on the npc track");
		}

		// Re-checked because adding name, format and category can make the text longer than the
		// source.
		String normalized = root.toString();
		require(normalized.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES,
				"Normalized file exceeds 512 KiB");
		return new AnimationBundle(id(normalized), name, normalized, player, npc, category);
	}

	public String fingerprint() {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(json.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Checks the raw track JSON, parses it into a Clip, checks the parsed result, then rewrites
	 * the clip's duration, pet points and cues from its underlying animation.
	 */
	private static Clip track(JsonElement element) {
		require(element != null && element.isJsonObject(), "Both player and npc objects are required");
		JsonObject root = element.getAsJsonObject();
		int duration = integer(root.get("duration"));
		require(duration >= 1 && duration <= MAX_DURATION, "Duration must be 1-4800 ticks");
		require(root.has("frames") && root.get("frames").isJsonArray(), "Missing frames");
		JsonArray frames = root.getAsJsonArray("frames");
		require(!frames.isEmpty() && frames.size() <= 2048, "Expected 1-2048 frames");
		Set<Integer> ticks = new HashSet<>();
		Set<String> allowed = new HashSet<>();
		for (var bone : NpcBone.values())
			allowed.add(bone.id);

		for (JsonElement item : frames) {
			require(item.isJsonObject(), "Invalid frame");
			JsonObject frame = item.getAsJsonObject();
			int tick = integer(frame.get("tick"));
			// A tick may equal the duration, so duration 100 allows ticks 0-100. The set's add
			// returns false on a repeat, which rejects duplicate ticks.
			require(tick >= 0 && tick <= duration && ticks.add(tick),
					"Frame ticks must be unique and within duration");
			require(frame.has("pose") && frame.get("pose").isJsonObject(), "Missing frame pose");
			for (var pose : frame.getAsJsonObject("pose").entrySet()) {
				require(allowed.contains(pose.getKey()), "Unknown bone: " + pose.getKey());
				JsonElement transform = pose.getValue();
				require(transform.isJsonArray() || transform.isJsonObject(), "Invalid bone transform");
				// A transform is either an array of at most nine numbers or an object of numbers,
				// each within 4096 in magnitude.
				if (transform.isJsonArray())
					require(transform.getAsJsonArray().size() <= 9, "Invalid bone array");
				for (JsonElement number : transform.isJsonArray() ? transform.getAsJsonArray()
						: transform.getAsJsonObject().asMap().values())
					require(number.isJsonPrimitive() && number.getAsJsonPrimitive().isNumber()
							&& Math.abs(number.getAsDouble()) <= 4096d, "Invalid bone value");
			}
		}
		int sceneLoopStart = root.has("sceneLoopStart") ? integer(root.get("sceneLoopStart")) : -1;
		int sceneLoopEnd = root.has("sceneLoopEnd") ? integer(root.get("sceneLoopEnd")) : -1;
		// Either both markers are absent (-1), or 0 <= start < end <= duration. With duration 100,
		// start 20 and end 100 pass, while end 101 fails.
		require(sceneLoopStart == -1 && sceneLoopEnd == -1
				|| sceneLoopStart >= 0 && sceneLoopEnd > sceneLoopStart && sceneLoopEnd <= duration,
				"Invalid scene loop markers");
		Clip clip = Clip.parse(root.toString());
		// The parsed clip must keep exactly one frame per raw frame.
		require(clip.original.frames.size() == frames.size() && clip.original.duration <= MAX_DURATION,
				"Invalid companion track");
		for (Clip.Frame frame : clip.frames)
			if (frame.motion != null) {
				require(Math.abs(frame.motion.x) <= 8f && Math.abs(frame.motion.y) <= 8f
						&& Math.abs(frame.motion.z) <= 8f && Math.abs(frame.motion.yaw) <= 3600f,
						"Motion exceeds scene bounds");
				require(Float.isFinite(frame.motion.groundOffset()), "Invalid ground offset");
			}
		require(Math.abs(clip.sceneOffsetX) <= 8f && Math.abs(clip.sceneOffsetY) <= 8f
				&& Math.abs(clip.sceneOffsetZ) <= 8f && Math.abs(clip.sceneOffsetYaw) <= 3600f,
				"Scene origin exceeds bounds");
		require(clip.original.touchPoints().stream().filter(point -> point.petting).count() <= 1,
				"Only one touch pause is supported");
		if (root.has("playerJoinTick")) {
			int join = integer(root.get("playerJoinTick"));
			require(join >= -1 && join < duration, "Invalid playerJoinTick");
		}
		require((!root.has("sceneGuest") || root.get("sceneGuest").isJsonNull())
				&& (!root.has("sceneCopy") || root.get("sceneCopy").isJsonNull()),
				"Extra-actor scenes are not supported yet");
		for (var key : clip.original.faceKeys)
			if (key != null)
				require(Float.isFinite(key.headYaw) && Float.isFinite(key.headPitch), "Invalid head direction");
		// Samples each key tick and the point half a tick before it (never below 0). This catches
		// non-finite values produced between keys, not only those at the keys.
		for (Clip.Frame frame : clip.frames)
			for (double tick : new double[] {frame.tick, Math.max(0d, frame.tick - 0.5d)}) {
				for (var transform : clip.pose(tick).values())
					require(Float.isFinite(transform.rx) && Float.isFinite(transform.ry)
							&& Float.isFinite(transform.rz) && Float.isFinite(transform.height)
							&& Float.isFinite(transform.shiftX) && Float.isFinite(transform.shiftZ),
							"Invalid sampled pose");
				ActorMotion motion = clip.motion(tick);
				require(Float.isFinite(motion.x) && Float.isFinite(motion.y) && Float.isFinite(motion.z)
						&& Float.isFinite(motion.yaw) && Float.isFinite(motion.groundOffset()),
						"Invalid sampled motion");
			}

		clip.duration = clip.original.duration;
		clip.petPoints = new ArrayList<>();
		for (ScenePetPoint point : clip.original.touchPoints())
			if (point.petting) {
				Clip.Pet pet = new Clip.Pet();
				pet.tick = point.tick;
				pet.mode = point.mode;
				pet.petting = true;
				clip.petPoints.add(pet);
			}
		if (clip.cues == null)
			clip.cues = new ArrayList<>();
		// Drops cues without a kind, and non-text cues whose source is not a bundled media file.
		// This happens before the bounds check, so dropped cues never cause rejection.
		clip.cues.removeIf(cue -> cue == null || cue.kind == null
				|| !cue.kind.equals("text") && !bundled(cue.source));
		for (Clip.Cue cue : clip.cues) {
			require(cue.tick >= 0 && cue.tick < MAX_DURATION && cue.length > 0 && cue.length <= MAX_DURATION
					&& cue.text != null && cue.text.length() <= 4096 && Float.isFinite(cue.volume),
					"Invalid caption or sound cue");
			cue.volume = Math.max(0f, Math.min(1f, cue.volume));
		}
		return clip;
	}

	private static boolean bundled(String source) {
		// The source must be exactly 64 lowercase hex digits plus .mp3, the same shape fingerprint
		// produces, and must exist as a classpath resource.
		if (source == null || !source.matches("[a-f0-9]{64}\\.mp3"))
			return false;
		return Clip.class.getResource("/assets/lovsplayer/media/" + source) != null;
	}

	private static int integer(JsonElement element) {
		// Accepts any number with an integral value: 3.0 and 1e2 pass as 3 and 100, while 3.5
		// fails. Values outside int range are rejected before the cast.
		require(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber(),
				"Expected integer");
		double value = element.getAsDouble();
		require(value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
				"Expected integer");
		return (int) value;
	}

	private static JsonElement read(JsonReader reader, int depth, int[] nodes) throws IOException {
		// The root is depth 0, so nesting deeper than 25 levels fails. The shared array counts
		// every value in the document against a cap of 100000.
		require(depth <= 24 && ++nodes[0] <= 100_000, "JSON is too complex");
		switch (reader.peek()) {
			case BEGIN_OBJECT -> {
				JsonObject object = new JsonObject();
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					require(!object.has(key), "Duplicate JSON key");
					object.add(key, read(reader, depth + 1, nodes));
				}
				reader.endObject();
				return object;
			}
			case BEGIN_ARRAY -> {
				JsonArray array = new JsonArray();
				reader.beginArray();
				while (reader.hasNext())
					array.add(read(reader, depth + 1, nodes));
				reader.endArray();
				return array;
			}
			case STRING -> { return new JsonPrimitive(reader.nextString()); }
			case NUMBER -> {
				// The double serves only the finiteness and 1e10 check. The stored value is a
				// BigDecimal built from the source text, so no binary rounding enters the output.
				String text = reader.nextString();
				double value = Double.parseDouble(text);
				require(Double.isFinite(value) && Math.abs(value) <= 1e10, "Non-finite or excessive number");
				return new JsonPrimitive(new BigDecimal(text));
			}
			case BOOLEAN -> { return new JsonPrimitive(reader.nextBoolean()); }
			case NULL -> {
				reader.nextNull();
				return JsonNull.INSTANCE;
			}
			default -> throw new IllegalArgumentException("Unexpected JSON token");
		}
	}

	private static int id(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			// Reads the first four digest bytes as a big-endian int, clears the sign bit and maps
			// the result into 7 to Integer.MAX_VALUE - 1. A masked value of 10 gives 17.
			return 7 + (ByteBuffer.wrap(digest).getInt() & 0x7fffffff) % (Integer.MAX_VALUE - 7);
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	static void require(boolean ok, String message) {
		if (!ok)
			throw new IllegalArgumentException(message);
	}
}
