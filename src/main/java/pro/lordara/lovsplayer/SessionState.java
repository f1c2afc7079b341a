/*
 * Holds the synchronized state of one action between two actors and turns it into per-tick
 * positions, headings and bone poses. `elapsed` counts session ticks, and the first ENTRY of them
 * blend actors in from their `from` position before clip time zero, so clip time is always
 * `animationTime - ENTRY`. Once per tick, `advanceScene` moves either the join blend or the action
 * forward. A loop can hold or rewind it, and a join tick can park it until `beginJoin`. After each
 * sync the client calls `bindClient` to reuse the previous copy's playback clock and stamina
 * display. `time()` then yields the clamped animation time that `target`, `heading` and `rigPose`
 * consume, with index 0 of `actors` as initiator and index 1 as recipient.
 */
package pro.lordara.lovsplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.AnimationEntry;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.HelpAnimations;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.anim.PlaybackClock;
import pro.lordara.lovsplayer.anim.PlayerRigPose;
import pro.lordara.lovsplayer.anim.SceneLoop;
import pro.lordara.lovsplayer.anim.SceneTransition;
import pro.lordara.lovsplayer.anim.StaminaVisual;
import pro.lordara.lovsplayer.npc.BoneTransform;
import pro.lordara.lovsplayer.relationships.AffectionPlayback;
import pro.lordara.lovsplayer.sleep.SleepPlayback;

/** State of one synchronized action between players. */
public final class SessionState {
   /**
    * ENTRY is both the blend-in length in ticks and the offset from session time to clip time;
    * EXIT is the fade-out length after the clip duration in `Actor.pose`.
    */
   public static final int ENTRY = 12;
   public static final int EXIT = 12;

   public UUID id;
   public int action;
   public long clock;
   public double elapsed;
   public boolean paused;
   public boolean helping;
   public SleepPlayback sleep;
   public AffectionPlayback affection;

   /**
    * Actors read sleep and affection clips through their own fields, so this must run after
    * `actors` is filled and whenever the session's playback objects are replaced, as `bindClient`
    * does.
    */
   public void bindSleep() {
      for (Actor actor : actors) {
         actor.sleep = sleep;
         actor.affection = affection;
      }
   }
   public List<Actor> actors = new ArrayList<>();
   public int zone = -1;
   public int side = 1;
   public int mode;
   public int touchSerial;
   public float dragX;
   public float dragY;
   public float dragZ;
   public float aimX;
   public float aimY;
   public long touchStarted;
   public double contactX;
   public double contactY;
   public double contactZ;
   public float touchBodyYaw;
   public float touchHeadYaw;
   public float touchPitch;
   public boolean touching;
   public boolean pressure;
   public boolean pauseCompleted;
   public SceneLoop loop;
   public float pairYaw;
   public float pairSpeed;
   public double pairDistance;
   public boolean waitingForJoin;
   public boolean joinStarted;
   public boolean joinComplete;
   public double joinElapsed;
   public SceneTransition transition;
   public int progress;
   private transient PlaybackClock playback;
   private transient StaminaVisual staminaVisual;

   /**
    * Only static scene actions get a loop, built from the bounds of the `Clip.get(action, false)`
    * source in clip ticks, without the ENTRY offset; otherwise `loop` keeps its current value.
    */
   public void initializeScene() {
      if (Actions.scene(action) && !Actions.dynamic(action)) {
         NpcAnimation source = Clip.get(action, false).original;
         if (source.hasSceneLoop()) {
            loop = new SceneLoop(source.sceneLoopStart, source.sceneLoopEnd,
                  source.continuousAction);
         }
      }
   }

   public boolean loopHeld() {
      return loop != null && loop.held();
   }

   /**
    * Only the initiator may repeat, and only once session time has passed the loop end; with a
    * loop end of 40 that means `elapsed` of at least 52.
    */
   public boolean canRepeat(UUID player) {
      return loop != null && loop.ready() && !paused && !waitingForJoin
            && !joining() && initiator().id.equals(player)
            && elapsed >= ENTRY + loop.end;
   }

   /**
    * On success the session rewinds to the loop start, e.g. a start of 20 gives `elapsed` 32, and
    * the in-loop pause is re-armed.
    */
   public boolean repeat(UUID player, int expectedCount) {
      if (canRepeat(player) && loop.repeat(expectedCount)) {
         elapsed = ENTRY + loop.start;
         resetLoopPause();
         return true;
      }
      return false;
   }

   /**
    * Re-arms the pause only when the clip reports a pause inside the loop span, so `time()` clamps
    * at the pause tick again on each pass; helping sessions never re-arm it.
    */
   private void resetLoopPause() {
      if (!helping && loop != null && Clip.get(action, false).repeatPause(loop.start, loop.end)) {
         pauseCompleted = false;
      }
   }

   /**
    * For a non-continuous loop the budget grows with loop length times EXIT: duration 100 with
    * loop 20..40 gives 6012+100+12+12*20+16 = 6380 ticks.
    */
   public long maximumTicks() {
      return Actions.together(action) || Actions.dynamic(action) ? Long.MAX_VALUE
            : loop != null && !loop.continuous
            ? 6012L + duration() + ENTRY + (long) EXIT
            * (loop.end - loop.start) + 16
            : 6000;
   }

   /**
    * Zones 0 and 12 are treated alike and resolved by `mode`: mode 0 gives 12, any other mode
    * gives 0; every other zone passes through unchanged.
    */
   public int reactionZone() {
      return zone == 0 || zone == 12 ? (mode == 0 ? 12 : 0) : zone;
   }

   /**
    * -1 means the action has no join phase; otherwise the value is the clip tick at which the
    * scene waits for the initiator.
    */
   public int joinTick() {
      return helping || Actions.dynamic(action) || !Actions.scene(action) ? -1
            : Clip.get(action, false).joinTick();
   }

   /**
    * True from `beginJoin` until `advanceScene` has counted ENTRY join ticks.
    */
   public boolean joining() {
      return joinTick() >= 0 && joinStarted && !joinComplete;
   }

   /**
    * The recipient is in the scene at once; the initiator only once the join has started or when
    * there is no join tick.
    */
   public boolean sceneActive(UUID player) {
      return Actions.scene(action) && actor(player) != null
            && (recipient().id.equals(player) || joinTick() < 0 || joinStarted);
   }

   public boolean controlsMovement(UUID player) {
      return sceneActive(player) || Actions.together(action)
            && recipient().id.equals(player);
   }

   /**
    * In helping sessions only the initiator may stop.
    */
   public boolean canStop(UUID player) {
      return actor(player) != null && (!helping || initiator().id.equals(player));
   }

   /**
    * Interpolated join progress capped at ENTRY; for example joinElapsed 5, one tick since `clock`
    * and partial 0.5 give 6.5. Outside a join it returns ENTRY, which disables the join blend in
    * the pose methods.
    */
   public double joinTime(long now, float partialTick) {
      return joining() ? Math.min(ENTRY, joinElapsed + Math.max(0, now - clock)
            + partialTick) : ENTRY;
   }

   /**
    * Captures the initiator's current position and yaw as the blend origin, so `target` and
    * `heading` glide from there over ENTRY ticks; it succeeds only once, while waiting.
    */
   public boolean beginJoin(UUID player, net.minecraft.world.phys.Vec3 location, float bodyYaw) {
      if (waitingForJoin && !joinStarted && initiator().id.equals(player)) {
         Actor joining = initiator();
         joining.fromX = location.x;
         joining.fromY = location.y;
         joining.fromZ = location.z;
         joining.fromYaw = bodyYaw;
         waitingForJoin = false;
         joinStarted = true;
         joinElapsed = 0;
         return true;
      }
      return false;
   }

   /**
    * Passes `clock + 1` as the tick; `clock` itself is not changed here.
    */
   public void advanceScene() {
      advanceScene(clock + 1);
   }

   /** Advances the join blend, or the action itself, by one tick. */
   public void advanceScene(long tick) {
      // The join takes priority, so action time stays frozen until the blend completes.
      if (joining()) {
         joinElapsed = Math.min(ENTRY, joinElapsed + 1);
         if (joinElapsed >= ENTRY) {
            joinComplete = true;
         }
      } else if (!waitingForJoin && !paused) {
         if (loop == null) {
            elapsed++;
         } else {
            int previousPass = loop.pass;
            // The loop works in clip time and gets a zero step while held; a change of `pass`
            // marks a wrap back into the loop.
            elapsed = ENTRY + loop.advance(elapsed - ENTRY + (loop.held() ? 0 : 1), tick);
            if (loop.pass != previousPass) {
               resetLoopPause();
            }
         }
         // Parks the scene exactly on the join tick: with join tick 30, `elapsed` is clamped to 42
         // and `waitingForJoin` stops further advances until `beginJoin`.
         if (joinTick() >= 0 && !joinStarted && elapsed >= ENTRY + joinTick()) {
            elapsed = ENTRY + joinTick();
            waitingForJoin = true;
         }
      }
   }

   /**
    * An active transition overrides everything. Helping adds a ground lift that eases in over the
    * entry ticks. Slot 0 during a join is interpolated from its recorded origin to the computed
    * point.
    */
   public Vec3 target(Actor actor, double animationTime, double joinTime) {
      if (transition != null && transition.enabled.get(actor.slot)) {
         return transition.target(actor.slot, animationTime);
      }
      Vec3 end = actor.target(action, animationTime);
      if (helping) {
         double lift = HelpAnimations.groundLift(action, Math.max(0, animationTime - ENTRY));
         end = end.add(0, lift * (animationTime < ENTRY ? Clip.smooth(animationTime / ENTRY) : 1), 0);
      }
      return actor.slot == 0 && joinStarted && joinTime < ENTRY
            ? actor.from().lerp(end, Clip.smooth(joinTime / ENTRY)) : end;
   }

   /**
    * Like `target` but for yaw, using `rotLerp` so the join blend takes the short way around.
    */
   public float heading(Actor actor, double animationTime, double joinTime) {
      if (transition != null && transition.enabled.get(actor.slot)) {
         return transition.heading(actor.slot, animationTime);
      }
      float end = actor.heading(action, animationTime);
      return actor.slot == 0 && joinStarted && joinTime < ENTRY
            ? Mth.rotLerp(Clip.smooth(joinTime / ENTRY), actor.fromYaw, end) : end;
   }

   /**
    * Helping slot 1 blends from the first help animation's waiting pose to the selected one during
    * entry. A joining initiator fades its pose in from identity transforms, with the root height
    * lowered by the clip's ground offset, before rig conversion.
    */
   public Map<String, BoneTransform> rigPose(Actor actor, double animationTime, double joinTime) {
      if (transition != null && transition.enabled.get(actor.slot)) {
         return transition.pose(actor.slot, animationTime);
      }
      if (helping && actor.slot == 1 && animationTime < ENTRY) {
         Map<String, BoneTransform> start = HelpAnimations.waitingPose(HelpAnimations.first().action());
         Map<String, BoneTransform> selected = HelpAnimations.waitingPose(action);
         float blend = Clip.smooth(animationTime / ENTRY);
         selected.replaceAll((bone, end) -> BoneTransform.lerp(
               start.getOrDefault(bone, new BoneTransform()), end, blend));
         return selected;
      }
      if (actor.slot == 0 && joinStarted && joinTime < ENTRY) {
         Map<String, BoneTransform> base = actor.pose(action, animationTime, duration());
         float blend = Clip.smooth(joinTime / ENTRY);
         base.computeIfAbsent("root", ignored -> new BoneTransform()).height -=
               actor.clip(action).motion(Math.max(0, animationTime - ENTRY)).groundOffset();
         base.replaceAll((bone, ignored) -> BoneTransform.lerp(new BoneTransform(),
               base.get(bone), blend));
         return actor.clip(action).companionDuet() ? PlayerRigPose.convertDuet(base)
               : PlayerRigPose.convert(base);
      }
      return actor.rigPose(action, animationTime, duration());
   }

   /** Reuses playback and stamina state from the previous sync of the same session. */
   public void bindClient(SessionState previous, long gameTime) {
      // State is only carried over when the previous sync describes the same session id.
      boolean continuity = previous != null && previous.id.equals(id);
      if (sleep != null) {
         sleep.reuse(continuity ? previous.sleep : null);
      }
      if (affection != null) {
         affection.reuse(continuity ? previous.affection : null);
      }
      bindSleep();
      // True means the previous playback clock is kept; it holds when the loop pass is
      // unchanged, or when neither copy has a loop.
      boolean reusePlayback = continuity && (loop == null
            ? previous.loop == null
            : previous.loop != null && loop.pass == previous.loop.pass);
      // A transition appearing, disappearing or flipping `leaving` forces a fresh playback clock.
      if (continuity && ((transition == null) != (previous.transition == null)
            || transition != null && previous.transition != null
            && transition.leaving != previous.transition.leaving)) {
         reusePlayback = false;
      }
      // A new sleep or affection revision also forces a fresh clock, and so does missing
      // continuity.
      if (sleep != null && (!continuity || previous.sleep == null
            || sleep.revision != previous.sleep.revision)) {
         reusePlayback = false;
      }
      if (affection != null && (!continuity || previous.affection == null
            || affection.revision != previous.affection.revision)) {
         reusePlayback = false;
      }
      playback = reusePlayback ? previous.playback : null;
      if (playback == null) {
         playback = new PlaybackClock();
      }
      // The frozen flag mirrors the fallback condition in `time()`, so sampled and computed time
      // agree.
      playback.update(elapsed, clock, transition == null
            && (paused || waitingForJoin || joining() || loopHeld()), gameTime);
      // The stamina display survives only across the same session and is created and fed only for
      // non-continuous loops.
      staminaVisual = continuity ? previous.staminaVisual : null;
      if (loop != null && !loop.continuous) {
         if (staminaVisual == null) {
            staminaVisual = new StaminaVisual();
         }
         staminaVisual.update(loop.count, gameTime);
      }
   }

   /**
    * Without a display it reports the raw loop count, or 0 with no loop.
    */
   public float visualStamina(double gameTime) {
      return staminaVisual == null ? loop == null ? 0 : loop.count : staminaVisual.sample(gameTime);
   }


   /**
    * The longer of the two clips; it needs both actors present.
    */
   public int duration() {
      return Math.max(initiator().clip(action).duration, recipient().clip(action).duration);
   }

   /** Animation time at the given tick, clamped by transitions, loops, joins and pauses. */
   public double time(long gameTime, float partialTick) {
      // Without a playback clock, time is `elapsed` plus the ticks since `clock` and the partial
      // tick; for example elapsed 30, clock 100, game time 102 and partial 0.25 give 32.25. Time
      // is frozen when paused, waiting, joining or held, unless a transition runs.
      double time = playback == null
            ? elapsed + (transition == null && (paused || waitingForJoin || joining() || loopHeld()) ? 0
               : Math.max(0, gameTime - clock) + partialTick)
            : playback.sample(gameTime + (double) partialTick);
      // Transitions only cap time at their own length and skip the later clamps.
      if (transition != null) {
         return Math.min(transition.ticks, time);
      }
      if (loop != null) {
         time = ENTRY + loop.sample(time - ENTRY);
      }
      // Before the join completes, time never passes the join tick.
      if (joinTick() >= 0 && !joinComplete) {
         time = Math.min(time, ENTRY + joinTick());
      }
      // Until the pause is marked done, time stops at the clip's pause tick.
      if (Actions.scene(action) && !Actions.dynamic(action) && !pauseCompleted) {
         int pause = Clip.get(action, false).pauseTick();
         if (pause >= 0) {
            time = Math.min(time, ENTRY + pause);
         }
      }
      return time;
   }

   /**
    * Linear search; null means the player is not part of this session.
    */
   public Actor actor(UUID player) {
      for (Actor actor : actors) {
         if (actor.id.equals(player)) {
            return actor;
         }
      }
      return null;
   }

   /**
    * `getFirst` throws on an empty list, and `recipient` throws with fewer than two actors.
    */
   public Actor initiator() {
      return actors.getFirst();
   }

   public Actor recipient() {
      return actors.get(1);
   }

   /**
    * Touch counts only within 12 ticks of `clock` and only for the recipient.
    */
   public boolean receivingTouch(UUID player, long gameTime) {
      return action == 4 && touching && actors.size() > 1 && recipient().id.equals(player)
            && gameTime - clock <= 12;
   }

   /** Animation state for one participant. */
   public static class Actor {
      public UUID id;
      public String name;
      public int slot;
      public double x;
      public double y;
      public double z;
      public double fromX;
      public double fromY;
      public double fromZ;
      public float yaw;
      public float fromYaw;
      public transient SleepPlayback sleep;
      public transient AffectionPlayback affection;

      public Actor() {
      }

      public Actor(UUID id, String name, int slot, net.minecraft.world.phys.Vec3 pos, float yaw,
            net.minecraft.world.phys.Vec3 from, float fromYaw) {
         this.id = id;
         this.name = name;
         this.slot = slot;
         x = pos.x;
         y = pos.y;
         z = pos.z;
         this.yaw = yaw;
         fromX = from.x;
         fromY = from.y;
         fromZ = from.z;
         this.fromYaw = fromYaw;
      }

      /**
       * Sleep and affection actions read from the bound playback objects, so `bindSleep` must have
       * run first.
       */
      public Clip clip(int action) {
         return Actions.sleep(action) ? sleep.clip(slot)
               : Actions.affection(action) ? affection.clip(slot)
               : Clip.get(action, slot == 0);
      }

      public net.minecraft.world.phys.Vec3 from() {
         return new net.minecraft.world.phys.Vec3(fromX, fromY, fromZ);
      }

      /**
       * Rotates the clip-local offset by `yaw` about the vertical axis: at yaw 90, motion x=1, z=0
       * becomes offset x≈0, z=1. During entry the point is interpolated from `from`.
       */
      public net.minecraft.world.phys.Vec3 target(int action, double animationTime) {
         ActorMotion motion = clip(action).motion(Math.max(0, animationTime - ENTRY));
         double radians = Math.toRadians(yaw);
         net.minecraft.world.phys.Vec3 calculated = new net.minecraft.world.phys.Vec3(
               x + motion.x * Math.cos(radians) - motion.z * Math.sin(radians), y + motion.y,
               z + motion.z * Math.cos(radians) + motion.x * Math.sin(radians));
         return animationTime < ENTRY
               ? from().lerp(calculated, Clip.smooth(animationTime / ENTRY)) : calculated;
      }

      public float heading(int action, double animationTime) {
         float calculated = yaw + clip(action).motion(Math.max(0, animationTime - ENTRY)).yaw;
         return animationTime < ENTRY
               ? Mth.rotLerp(Clip.smooth(animationTime / ENTRY), fromYaw, calculated) : calculated;
      }

      /**
       * Dynamic actions skip both fades. Slot 1 extrapolates its entry from the clip's first two
       * frames. After the clip, the weight fades over EXIT: with duration 100 at time 118 it is 1
       * - smooth(6/12).
       */
      public Map<String, BoneTransform> pose(int action, double animationTime, int duration) {
         Clip clip = clip(action);
         if (Actions.dynamic(action)) {
            return clip.pose(Math.max(0, animationTime - ENTRY));
         }
         Map<String, BoneTransform> end = slot == 1 && animationTime < ENTRY
               ? AnimationEntry.pose(Map.of(), Map.of(), clip.pose(0),
               AnimationEntry.velocity(clip.pose(0), clip.pose(1)), animationTime, ENTRY)
               : clip.pose(Math.max(0, animationTime - ENTRY));
         float weight = animationTime < ENTRY
               ? (slot == 1 ? 1 : Clip.smooth(animationTime / ENTRY))
               : 1 - Clip.smooth((animationTime - ENTRY - duration) / EXIT);
         end.replaceAll((bone, value) -> BoneTransform.lerp(new BoneTransform(), value, weight));
         return end;
      }

      /**
       * The root height is lowered by the ground offset. Slot 0 outside affection actions is
       * converted to the player rig; everything else is returned in compact form.
       */
      public Map<String, BoneTransform> rigPose(int action, double animationTime, int duration) {
         Map<String, BoneTransform> compact = pose(action, animationTime, duration);
         compact.computeIfAbsent("root", ignored -> new BoneTransform()).height -=
               clip(action).motion(Math.max(0, animationTime - ENTRY)).groundOffset();
         return slot == 0 && !Actions.affection(action) ? clip(action).companionDuet()
               ? PlayerRigPose.convertDuet(compact) : PlayerRigPose.convert(compact) : compact;
      }
   }

}
