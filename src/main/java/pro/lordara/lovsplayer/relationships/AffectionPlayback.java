/*
 * Holds the shared state of a two-player affection clip: phase, style, start tick and the poses
 * and motions each actor blends from. tick() moves ENTER to HOLD and, for surprise hugs, HOLD to
 * EXIT. Every phase change snapshots both actors before the cached clips are dropped. During HOLD
 * one player may propose another style, and the other player answers by serial within 400 ticks.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pro.lordara.lovsplayer.anim.ActorMotion;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.npc.BoneTransform;

/** Two-player affection clip state with its style proposal window. */
public final class AffectionPlayback {
    public enum Phase { ENTER, HOLD, EXIT }
    public Phase phase = Phase.ENTER; public int style; public int revision; public long start; public boolean slim, otherSlim, surprise;
    public List<Map<String, BoneTransform>> from = new ArrayList<>(); public List<ActorMotion> origins = new ArrayList<>();
    public List<ActorMotion> exits = new ArrayList<>(); public float[] exitPitch = {0, 0};
    public int proposed = -1, proposalSerial; public UUID proposer; public long expires; private transient Clip[] clips;

    public double age(long now, float partial) { return Math.max(0, now - start + (double) partial); }
    public Clip clip(int slot) {
        // Both clips are built lazily from the current phase and blend inputs, and stay cached
        // until phase() clears them.
        if (clips == null) clips = surprise
                ? new Clip[]{SurpriseHug.clip(0, this), SurpriseHug.clip(1, this)}
                : new Clip[]{AffectionAnimations.clip(0, style, slim, otherSlim, phase == Phase.HOLD,
                        phase == Phase.EXIT, from, origins, exits, exitPitch[0]),
                        AffectionAnimations.clip(1, style, slim, otherSlim, phase == Phase.HOLD,
                        phase == Phase.EXIT, from, origins, exits, exitPitch[1])};
        return clips[slot];
    }

    /**
     * Clips are shared only at equal revision, and phase() bumps the revision, so a cache built
     * for another phase is not carried over.
     */
    public void reuse(AffectionPlayback old) { if (old != null && old.revision == revision) clips = old.clips; }

    public void phase(Phase next, int nextStyle, long now) {
        ArrayList<Map<String, BoneTransform>> p = new ArrayList<>(); ArrayList<ActorMotion> m = new ArrayList<>();
        // Both actors are sampled from the outgoing clips before they are cleared, so the next
        // clips start where the old ones stopped; any pending proposal is dropped.
        for (int i = 0; i < 2; i++) { p.add(clip(i).pose(age(now, 0))); m.add(clip(i).motion(age(now, 0))); }
        from = p; origins = m; phase = next; style = nextStyle; start = now; revision++; clips = null; proposed = -1; proposer = null;
    }

    public boolean tick(long now) {
        if (proposed >= 0 && now >= expires) { proposed = -1; proposer = null; }
        // ENTER lasts 70 ticks, or 32 for a surprise hug; a surprise HOLD then ends after 40.
        if (phase == Phase.ENTER && age(now, 0) >= (surprise ? 32 : 70)) { phase(Phase.HOLD, style, now); return true; }
        if (surprise && phase == Phase.HOLD && age(now, 0) >= 40) { phase(Phase.EXIT, style, now); return true; }
        return false;
    }

    public boolean finished(long now) { return phase == Phase.EXIT && age(now, 0) >= (surprise ? 24 : 100); }

    public boolean propose(UUID who, int next, long now) {
        if (surprise || phase != Phase.HOLD || proposed >= 0 || next < 0 || next >= 8 || next == style) return false;
        proposed = next; proposer = who; expires = now + 400; proposalSerial++; return true;
    }
    public boolean answer(UUID who, int serial, boolean accept, long now) {
        // A proposal can't be answered by its proposer, after it expires, or with an old serial;
        // accepting restarts ENTER with the proposed style.
        if (surprise || proposed < 0 || serial != proposalSerial || who.equals(proposer) || now >= expires) return false;
        if (accept) phase(Phase.ENTER, proposed, now); else { proposed = -1; proposer = null; }
        return true;
    }
}
