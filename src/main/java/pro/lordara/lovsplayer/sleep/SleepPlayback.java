/*
 * Runs the sleep lifecycle for two actors as a phase machine: ENTER, then REST, then SLEEP, with
 * WAKE leading to EXIT. Every transition first samples both actors' current clip pose and motion
 * into from and origins. It then restarts the clock, bumps revision and drops the cached clips,
 * which clip rebuilds lazily from the new snapshot. During REST, tick reads each slot's input
 * bitmask to drive eye-closing counters and the pet and listen flags. Style changes go through a
 * proposal with a serial number and an expiry.
 */
package pro.lordara.lovsplayer.sleep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.Appearance;
import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.anim.NpcAnimation;
import pro.lordara.lovsplayer.npc.BodyData;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Two-actor sleep lifecycle. Transitions snapshot the current poses and motions of both actors. */
public final class SleepPlayback {
    public enum Phase { ENTER, REST, SLEEP, WAKE, EXIT }
    public Phase phase = Phase.ENTER;
    /**
     * Bumped on every transition; reuse compares it to decide whether cached clips still match.
     */
    public int revision;
    public long start;
    public boolean slim, recipientSlim, pet, listen, night;
    public int style, proposed = -1, proposalSerial;
    public UUID proposer;
    public long expires;
    /**
     * Per-slot eye-closing counters in the range 0 to 60; both at 60 starts SLEEP.
     */
    public int[] closed = {0, 0};
    public List<Map<String, BoneTransform>> from = new ArrayList<>();
    public List<ActorMotion> origins = new ArrayList<>();
    public List<Vec3> exits = new ArrayList<>();
    private transient Clip[] clips;
    private transient int[] input = {0, 0};
    /**
     * Starts at -100 so inputs count as stale from the first tick.
     */
    private transient long[] inputAt = {-100, -100};

    public void reuse(SleepPlayback old) {
        // Clips are shared only when both objects were built from the same snapshot.
        if (old != null && old.revision == revision) clips = old.clips;
    }

    public Clip clip(int slot) {
        if (clips == null) {
            clips = new Clip[2];
            BodyData rig = Appearance.sceneRig();
            rig.slim = recipientSlim;
            // The scene rig takes the recipient's slimness, with arm width 3 when slim and 4
            // otherwise.
            rig.armWidth = recipientSlim ? 3 : 4;
            for (int i = 0; i < 2; i++) {
                boolean suitor = i == 0;
                Map<String, BoneTransform> transition = from.get(i);
                ActorMotion origin = origins.get(i);
                // A non-zero style replaces the rest and sleep loops with a variant; the other
                // phases always use the default animations.
                if (style != 0 && (phase == Phase.REST || phase == Phase.SLEEP)) {
                    clips[i] = SleepVariants.loop(i, style, pet, listen, rig, slim, transition, origin);
                    continue;
                }
                NpcAnimation track = switch (phase) {
                    case ENTER -> SleepTogetherAnimation.entry(suitor, rig, slim, transition, origin);
                    case REST, SLEEP -> SleepTogetherAnimation.loop(suitor, pet, listen, rig, slim, transition, origin, 0);
                    case WAKE -> SleepTogetherAnimation.wake(suitor, rig, slim, transition, origin);
                    case EXIT -> SleepTogetherAnimation.exit(suitor, transition, origin, exits.get(i));
                };
                clips[i] = Clip.sleep(track);
            }
        }
        return clips[slot];
    }

    /**
     * Time since start in ticks, including the partial tick, and never negative.
     */
    public double age(long time, float partial) { return Math.max(0, time - start + (double) partial); }

    public boolean input(int slot, int state, long time) {
        // Input is accepted only during REST, with a state from 0 to 7.
        if (slot < 0 || slot > 1 || state < 0 || state > 7 || phase != Phase.REST) return false;
        // Slot 1 loses the value-1 bit, so it cannot trigger petting; an input of 7 becomes 6.
        input[slot] = slot == 0 ? state : state & 6;
        inputAt[slot] = time;
        return true;
    }

    public void transition(Phase next, long time) {
        List<Map<String, BoneTransform>> poses = new ArrayList<>();
        List<ActorMotion> states = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Sampling has to happen before phase and clips change, because clip builds from the
            // outgoing phase.
            Clip clip = clip(i);
            poses.add(clip.pose(age(time, 0)));
            states.add(clip.motion(age(time, 0)));
        }
        from = poses;
        origins = states;
        phase = next;
        start = time;
        revision++;
        clips = null;
        // Leaving REST drops the gestures, the inputs and any pending proposal; a REST to REST
        // restart keeps them.
        if (next != Phase.REST) {
            listen = pet = false;
            input = new int[2];
            inputAt = new long[]{-100, -100};
            proposed = -1;
            proposer = null;
        }
        // Eye counters survive only into SLEEP.
        if (next != Phase.SLEEP) closed = new int[2];
    }

    public boolean tick(long time) {
        // An expired proposal is withdrawn before any phase logic runs.
        if (proposed >= 0 && time >= expires) {
            proposed = -1;
            proposer = null;
        }
        int old = revision;
        // ENTER lasts 128 ticks before resting begins.
        if (phase == Phase.ENTER && age(time, 0) >= 128) {
            transition(Phase.REST, time);
        } else if (phase == Phase.REST) {
            for (int i = 0; i < 2; i++) {
                // An input not refreshed within 12 ticks is cleared.
                if (time - inputAt[i] > 12) input[i] = 0;
                // Gains 1 per tick while the value-2 bit is held and loses 3 otherwise, so going
                // from 0 to 60 takes 60 ticks of holding.
                closed[i] = Math.clamp(closed[i] + ((input[i] & 2) != 0 ? 1 : -3), 0, 60);
            }
            // Petting needs the value-1 bit while eyes are open; listening follows the value-4
            // bit.
            boolean nextPet = (input[0] & 1) != 0 && (input[0] & 2) == 0, nextListen = (input[0] & 4) != 0;
            if (closed[0] == 60 && closed[1] == 60) transition(Phase.SLEEP, time);
            else if (pet != nextPet || listen != nextListen) {
                // Restarts REST so the clips rebuild with the new flags from the current pose. The
                // counters are saved and restored because transition resets them.
                int[] savedClosed = closed;
                transition(Phase.REST, time);
                closed = savedClosed;
                pet = nextPet;
                listen = nextListen;
            }
        } else if (phase == Phase.WAKE && age(time, 0) >= 446) transition(Phase.EXIT, time);
        return revision != old;
    }

    /**
     * EXIT counts as finished after 120 ticks.
     */
    public boolean finished(long time) { return phase == Phase.EXIT && age(time, 0) >= 120; }

    public boolean propose(UUID actor, int state, long time) {
        // Only one proposal can be pending, and it must name a style from 0 to 2 that differs from
        // the current one. It expires 400 ticks later.
        if (phase != Phase.REST || proposed >= 0 || state < 0 || state > 2 || state == style) return false;
        proposed = state;
        proposer = actor;
        expires = time + 400;
        proposalSerial++;
        return true;
    }

    /** The serial must match the current proposal, so a stale answer is ignored. */
    public boolean answer(UUID actor, int serial, boolean accept, long time) {
        // The proposer can never answer their own proposal.
        if (phase != Phase.REST || proposed < 0 || serial != proposalSerial || actor.equals(proposer) || time >= expires) return false;
        int state = proposed;
        proposed = -1;
        proposer = null;
        if (accept) {
            // The transition samples the poses of the old style before style changes, so the new
            // loop starts where the old one left off.
            transition(Phase.REST, time);
            style = state;
            input = new int[2];
            inputAt = new long[]{-100, -100};
            listen = false;
            pet = false;
        }
        // A rejection also returns true; either answer clears the proposal.
        return true;
    }

    public static int requiredSleepers(int players, int percent) {
        // A percent above 100 can never be met, and a negative percent counts as 0. At least one
        // sleeper is always required. For example, 3 players at 50% gives ceil(1.5) = 2.
        return percent > 100 ? Integer.MAX_VALUE : Math.max(1, (int) Math.ceil(players * Math.max(percent, 0) / 100.0));
    }
}
