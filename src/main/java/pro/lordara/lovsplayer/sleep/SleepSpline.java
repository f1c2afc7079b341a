/*
 * Samples bone poses and actor motion from a keyframed animation along piecewise cubic Hermite
 * curves, for the named animations that enabled accepts. Both pose and motion first resolve a
 * Span, which holds the active segment and a clamped clock. They then evaluate each channel
 * through value, which takes its key slopes from tangent, and pose also fades in from
 * transitionPose while a transition runs.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.Mth;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Keyframe;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.npc.NpcBone;

public final class SleepSpline {
  private static final BoneTransform ZERO = new BoneTransform();
  private static final Set<String> NAMES = Set.of(
      "yuno_hide_story", "yuno_hide_fall", "yuno_hide_fall_player", "yuno_hide_bed", "yuno_hide_bed_player",
      "yuno_hide_release_stroke");

  /**
   * span and value need at least two frames to form a segment.
   */
  public static boolean enabled(NpcAnimation animation) {
    return animation.name != null
        && animation.smooth
        && animation.entryTicks == 0
        && !animation.hasSceneLoop()
        && animation.frames.size() > 1
        && NAMES.contains(animation.name);
  }

  public static Map<String, BoneTransform> pose(NpcAnimation animation, double time, boolean loop) {
    Span span = span(animation, time, loop);
    Map<String, BoneTransform> out = new HashMap<>();
    for (NpcBone bone : NpcBone.values()) {
      String bid = bone.id;
      BoneTransform b = new BoneTransform();
      b.rx = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).rx);
      b.ry = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).ry);
      b.rz = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).rz);
      b.height = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).height);
      b.shiftX = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).shiftX);
      b.shiftZ = value(span, keyframe -> keyframe.pose.getOrDefault(bid, ZERO).shiftZ);
      if (animation.transitionPose != null
          && animation.transitionTicks > 0
          && time - animation.transitionStart < animation.transitionTicks) {
        BoneTransform from = animation.transitionPose.getOrDefault(bid, ZERO);
        float k = SleepTogetherAnimation.ease((time - animation.transitionStart) / animation.transitionTicks);
        BoneTransform blended = BoneTransform.lerp(from, b, k);
        // Angles blend along the shorter arc: from 170 to -170 degrees, wrapDegrees(-340) is 20,
        // so k = 0.5 gives 180 instead of passing through 0.
        blended.rx = from.rx + Mth.wrapDegrees(b.rx - from.rx) * k;
        blended.ry = from.ry + Mth.wrapDegrees(b.ry - from.ry) * k;
        blended.rz = from.rz + Mth.wrapDegrees(b.rz - from.rz) * k;
        b = blended;
      }
      out.put(bid, b);
    }
    return out;
  }

  public static ActorMotion motion(NpcAnimation animation, double time, boolean loop) {
    Span span = span(animation, time, loop);
    // leadPlayer is a flag and cannot be interpolated, so it comes from the segment's start key,
    // or from its end key once the clock reaches that tick; keys without motion count as zero in
    // every channel.
    int previous = span.time >= span.keys.get(span.index + 1).tick ? span.index + 1 : span.index;
    ActorMotion authored = span.keys.get(previous).motion;
    return new ActorMotion(
        value(span, key -> key.motion == null ? 0 : key.motion.x),
        value(span, key -> key.motion == null ? 0 : key.motion.y),
        value(span, key -> key.motion == null ? 0 : key.motion.z),
        value(span, key -> key.motion == null ? 0 : key.motion.yaw),
        authored != null && authored.leadPlayer,
        value(span, key -> key.motion == null ? 0 : key.motion.groundOffset()));
  }

  private record Span(List<Keyframe> keys, int index, double time) {
  }

  private static Span span(NpcAnimation animation, double time, boolean loop) {
    List<Keyframe> keys = animation.frames;
    double clock = time;
    // Wrapping also handles negative times: -5 with duration 100 becomes 95. The clamp then holds
    // the first or last key pose outside the keyed range.
    if (loop && animation.duration > 0) clock = (clock % animation.duration + animation.duration) % animation.duration;
    clock = Math.clamp(clock, keys.getFirst().tick, keys.getLast().tick);
    int index = 0;
    while (index < keys.size() - 2 && clock > keys.get(index + 1).tick) index++;
    return new Span(keys, index, clock);
  }

  /**
   * Slope at a key as a weighted harmonic mean of the two neighbouring secants; ends, repeated
   * ticks, peaks and flat spots get zero. Example: ticks 0, 10, 30 with values 0, 10, 20 give
   * secants 1 and 0.5, weights 50 and 40, so 90 / (50 + 80) ≈ 0.69.
   */
  private static double tangent(List<Keyframe> keys, int index, ToDoubleFunction<Keyframe> field) {
    if (index == 0 || index == keys.size() - 1) return 0;
    double left = keys.get(index).tick - keys.get(index - 1).tick;
    double right = keys.get(index + 1).tick - keys.get(index).tick;
    if (left <= 0 || right <= 0) return 0;
    double before = (field.applyAsDouble(keys.get(index)) - field.applyAsDouble(keys.get(index - 1))) / left;
    double after = (field.applyAsDouble(keys.get(index + 1)) - field.applyAsDouble(keys.get(index))) / right;
    if (before * after <= 0) return 0;
    double left_weight = 2 * right + left;
    double right_weight = right + 2 * left;
    return (left_weight + right_weight) / (left_weight / before + right_weight / after);
  }

  /**
   * Hermite basis at normalised x in [0, 1]; tangents are per tick, so they are scaled by the
   * segment length. At x = 0.5 each end value weighs 0.5 and the tangents ±0.125 · length.
   */
  private static float value(Span span, ToDoubleFunction<Keyframe> field) {
    List<Keyframe> keys = span.keys;
    int i = span.index;
    double start = field.applyAsDouble(keys.get(i));
    double end = field.applyAsDouble(keys.get(i + 1));
    double length = keys.get(i + 1).tick - keys.get(i).tick;
    // Keys sharing a tick would divide by zero, so the segment holds its start value.
    if (length <= 0) return (float) start;
    double x = (span.time - keys.get(i).tick) / length;
    double x2 = x * x;
    double x3 = x2 * x;
    return (float) ((2 * x3 - 3 * x2 + 1) * start
        + (x3 - 2 * x2 + x) * length * tangent(keys, i, field)
        + (-2 * x3 + 3 * x2) * end
        + (x3 - x2) * length * tangent(keys, i + 1, field));
  }

  private SleepSpline() {
  }
}
