/*
 * Chooses a Mood for a line of dialogue and turns it into a time-varying FacialPose layered over a
 * base pose. select honours a manual mood id first, then scans the lowercased text with Russian
 * word rules in a fixed priority order; event maps interaction ids to the same ids that select
 * accepts. perform weights mouth shape, eye acting, gaze and blinks by ease and beat curves of
 * age, and fades everything out as age nears duration. The only shared state is a thread-safe
 * cache of compiled word patterns.
 */
package pro.lordara.lovsplayer.facial;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Settled mouth choice plus subtle eye acting. */
public final class FacialExpression {
	private FacialExpression() {}

	public enum Mood { NEUTRAL, WARM, JOY, SHY, PLAYFUL, SURPRISE, CONCERN, FOCUSED }

	/**
	 * IDS and LABELS are parallel: the label at each index names the id at that index, and every
	 * id except auto is a lowercase Mood name.
	 */
	public static final String[] IDS = {"auto","warm","joy","shy","playful","surprise","concern","focused","neutral"};
	public static final String[] LABELS = {"По контексту", "Нежность", "Радость", "Смущение", "Игривость", "Удивление", "Забота", "Сосредоточенность", "Спокойствие"};

	private static final Pattern CONCERN = Pattern.compile("(?iu)(?<!\\p{L})(?:больно|болит|больн\\p{L}*|ран[аыу]|ранен\\p{L}*|груст\\p{L}*|прости\\p{L}*|извини\\p{L}*|страшно|не\\s+(?:рада|хочу|нравится|смешно)|не\\s+трогай|перестань|хватит)(?!\\p{L})");
	/**
	 * Compiled word patterns keyed by their alternation source; computeIfAbsent on this map
	 * compiles each source once, even across threads.
	 */
	private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

	private static boolean words(String source, String source_pattern) {
		// The lookarounds reject a match that touches a letter on either side, so ура does not
		// fire inside процедура.
		return PATTERNS.computeIfAbsent(source_pattern, s -> Pattern.compile("(?iu)(?<!\\p{L})(?:" + s + ")(?!\\p{L})")).matcher(source).find();
	}

	/** Selects expression from simple Russian-word dialogue rules while preserving manual mood selection. */
	public static Mood select(String text, String requested) {
		String r = requested == null ? "" : requested.toLowerCase(Locale.ROOT);
		try {
			// An unknown id makes valueOf throw; that is swallowed, so the id falls through to the
			// text rules just as blank or auto do.
			if (!r.isBlank() && !r.equals("auto")) return Mood.valueOf(r.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
		}
		// Each section sign is removed together with the character after it.
		String t = text == null ? "" : text.replaceAll("§.", "").toLowerCase(Locale.ROOT);
		if (t.isBlank()) return Mood.NEUTRAL;
		// Rules are tried in priority order and the first hit wins, so a line with both a CONCERN
		// word and a JOY word yields CONCERN.
		if (CONCERN.matcher(t).find()) return Mood.CONCERN;
		if (words(t, "смуща\\p{L}*|стесня\\p{L}*|покрасне\\p{L}*|комплимент\\p{L}*")) return Mood.SHY;
		if (words(t, "ого|неужели|ничего себе|вот это да|сюрприз")) return Mood.SURPRISE;
		if (words(t, "дразни\\p{L}*|хитр\\p{L}*|подмиг\\p{L}*|шути\\p{L}*|улыб\\p{L}*|щекотно")) return Mood.PLAYFUL;
		if (words(t, "спасибо|ура|рада|радуюсь|здорово|привет|ха-ха|хаха")) return Mood.JOY;
		if (words(t, "атак\\p{L}*|враг\\p{L}*|опасно|сраж\\p{L}*|бой")) return Mood.FOCUSED;
		// With no keyword, a question mark reads as SURPRISE and anything else as WARM.
		return t.contains("?") ? Mood.SURPRISE : Mood.WARM;
	}

	/** Maps interaction events to expressive mood ids. */
	public static String event(String id) {
		// Null or unknown ids give auto, which select treats as a request to read the text.
		return switch (id == null ? "" : id) {
			case "touch_cheek","touch_sensitive","touch_mouth" -> "shy";
			case "touch","touch_pull","gift_offer" -> "playful";
			case "touch_head","carry_pet" -> "warm";
			case "heal_offer","touch_refuse","refuse_attack" -> "concern";
			case "gift_given","accept" -> "joy";
			case "blocked","touch_busy" -> "concern";
			case "attack" -> "focused";
			case "follow","come","return","hand_walk" -> "warm";
			case "carry" -> "warm";
			case "healed" -> "joy";
			default -> "auto";
		};
	}

	public static FacialPose blend(FacialPose b, float smile, float brow, float squint, float amount) {
		// Only smile, brow and squint move: smile 0.2 toward 0.6 at amount 0.5 gives 0.4.
		float t = FacialData.clamp(amount, 0f, 1f);
		return b.expression(lerp(b.smile(), smile, t), lerp(b.brow(), brow, t), lerp(b.squint(), squint, t));
	}

	/** Blends two immutable poses. */
	public static FacialPose mix(FacialPose a, FacialPose z, float amount) {
		float t = FacialData.clamp(amount, 0f, 1f);
		return new FacialPose(lerp(a.open(), z.open(), t), lerp(a.width(), z.width(), t),
				lerp(a.smile(), z.smile(), t), lerp(a.brow(), z.brow(), t),
				lerp(a.squint(), z.squint(), t), lerp(a.jaw(), z.jaw(), t),
				a.acting().blend(z.acting(), t), lerp(a.cornerLift(), z.cornerLift(), t),
				lerp(a.cornerAsymmetry(), z.cornerAsymmetry(), t), a.contact().mix(z.contact(), t));
	}

	private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

	public static float ease(double value) {
		float t = FacialData.clamp((float)value, 0, 1);
		// Quintic smoothstep on the clamped input, 0.5 at 0.5, with zero slope at both ends so
		// curves neither jump nor snap.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float beat(double age, double at, double in, double hold, double out) {
		// Rises over in starting at at, holds at 1 for hold, then falls over out; the product of
		// the two eased ramps is 0 outside that window.
		float raise = ease((age - at) / in);
		float lower = 1 - ease((age - at - in - hold) / out);
		return raise * lower;
	}

	/**
	 * blink(age, 24) closes from 24 to 25.5, stays shut until 26 and reopens by 29.5.
	 */
	private static float blink(double age, double at) { return beat(age, at, 1.5, 0.5, 3.5); }

	/** Convenience overload with automatic mood selection at full strength. */
	public static FacialPose dialogue(String text, double age, double duration, FacialPose base) {
		return dialogue(text, "auto", age, duration, base, 1f);
	}

	public static FacialPose dialogue(String text, String requested, double age, double duration, FacialPose base, float intensity) {
		// The text hash seeds the lean side, so one line always leans the same way.
		return perform(select(text, requested), age, duration, base, intensity, text == null ? 0 : text.hashCode());
	}

	/** Builds the temporary acting layer. */
	public static FacialPose perform(Mood mood, double age, double duration, FacialPose base, float intensity, int seed) {
		return perform(mood, age, duration, base, intensity, seed, false);
	}

	/** Builds the acting layer; while talking, blinks are suppressed. */
	public static FacialPose perform(Mood mood, double age, double duration, FacialPose base, float intensity, int seed, boolean talking) {
		// Outside the open interval (0, duration), at zero intensity or for NEUTRAL, the base pose
		// comes back untouched.
		if (age <= 0 || age >= duration || duration <= 0 || intensity <= 0 || mood == Mood.NEUTRAL) return base;
		// Fades over the last 12 units of age: with 6 left, ease(0.5) gives half the clamped
		// intensity.
		float envelope = ease((duration - age) / 12.0) * FacialData.clamp(intensity, 0, 1);
		float eye = ease(age / 5.0) * envelope;
		// Keep resting mouth pose through the spoken opening; brief emphasis cannot collapse at t=0.
		float mouth = ease((age - 2.0) / 10.0) * envelope;
		// A positive beat eases in and out instead of becoming a continuous tremor or snap.
		float beat = beat(age, 7.0, 7.0, 13.0, 12.0);
		// releaseLook, which is full from 35 to 43, later pulls the sideways and vertical gaze
		// offsets back to zero.
		float releaseLook = beat(age, 30.0, 5.0, 8.0, 8.0);
		float side = ((seed & 1) == 0) ? 1f : -1f;
		float smile = 0.28f, brow = 0.05f, squint = 0.08f, gx = 0f, gy = 0f, gaze = 0f, hy = 0f, hp = 0f, hr = 0f;
		float blush = 0f, asymmetry = 0f, eyeWide = 0f, open = 0f, leftBlink = 0f, rightBlink = 0f;
		switch (mood) {
			case WARM -> { smile = 0.38f; hp = 1.2f; hr = side * 1.8f; leftBlink = rightBlink = blink(age, 24); }
			case JOY -> { smile = 0.62f; squint = 0.16f; brow = 0.13f; hr = side * 2f; open = 0.06f; leftBlink = rightBlink = blink(age, 27); }
			case SHY -> { smile = 0.36f; brow = 0.14f; squint = 0.12f; gx = side * 0.32f * beat; gy = 0.45f * beat; gaze = 0.8f * beat; hp = 3.2f * beat; hr = side * 3f; blush = 0.48f; leftBlink = rightBlink = Math.max(blink(age, 8), blink(age, 32)); }
			// When the low two bits of seed are zero, one eye, chosen by side, gets an extra wink
			// at 18.
			case PLAYFUL -> { smile = 0.48f; brow = 0.09f; squint = 0.1f; gx = -side * 0.2f * beat; hr = -side * 2.7f; asymmetry = side * 0.12f * beat; leftBlink = blink(age, 34); rightBlink = blink(age, 34); if ((seed & 3) == 0) if (side > 0) leftBlink = Math.max(leftBlink, blink(age, 18)); else rightBlink = Math.max(rightBlink, blink(age, 18)); }
			// SURPRISE has its own alert beat, full from 4 to 12 and gone by 28.
			case SURPRISE -> { float alert = beat(age, 0, 4, 8, 16); smile = 0.06f; brow = 0.45f * alert; squint = 0f; eyeWide = 0.8f * alert; open = 0.32f * alert; hp = -1.8f * alert; leftBlink = rightBlink = blink(age, 23); }
			case CONCERN -> { smile = -0.12f; brow = 0.22f; squint = 0.04f; hp = 1.5f; hr = side; leftBlink = rightBlink = blink(age, 28); }
			case FOCUSED -> { smile = 0f; brow = -0.22f; squint = 0.04f; gaze = 0.8f; }
			default -> {}
		}
		gx *= 1f - releaseLook; gy *= 1f - releaseLook;
		FacialPose expressed = blend(base, smile, brow, squint, mouth);
		// Blinks are zeroed after the switch so that talking suppresses them whatever the mood
		// set.
		if (talking) { leftBlink = rightBlink = 0f; }
		FacialActing acting = new FacialActing(gx, gy, gaze, leftBlink, rightBlink, hy, hp, hr, blush, asymmetry, eyeWide);
		expressed = expressed.acting(base.acting().blend(acting, eye));
		// Open and jaw (at 60 percent of open) follow the mouth weight, SURPRISE narrows width to
		// 0.72, and brow follows the eye weight instead.
		return new FacialPose(lerp(base.open(), open, mouth), lerp(base.width(), mood == Mood.SURPRISE ? 0.72f : 1f, mouth), expressed.smile(), lerp(base.brow(), brow, eye), expressed.squint(), lerp(base.jaw(), open * 0.6f, mouth), expressed.acting());
	}
}
