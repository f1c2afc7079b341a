/*
 * Keeps relationship state, all keyed by UUID. It holds which players are paired, pending
 * invitations, pending progression-setting changes, per-sender invite cooldowns, and each pair's
 * shared ticks and recorded moments. Pairs and invitations are indexed both by their own id and by
 * each member's UUID. The add, remove, leave and expire methods keep those maps in step, so a
 * player is in at most one pair and one invitation. Callers pass the current game tick into offer,
 * accept, the change methods and the expire methods; nothing here reads a clock. Only pairs are
 * written by save and rebuilt by load; invitations, changes and cooldowns live only in memory.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Pure relationship state: pending bilateral consent, exclusivity, and per-pair shared time and moments. */
public final class RelationshipBook {
  /**
   * One relationship between a and b. The book checks membership by both id and object reference,
   * so a Pair that has been removed no longer accepts credit.
   */
  public static final class Pair {
    public UUID id, a, b;
    public String nameA, nameB;
    public long togetherTicks;
    public boolean progression = true;
    /**
     * Count per MomentKind indexed by ordinal; load reads the saved array by position, so the enum
     * order decides which saved count belongs to which kind.
     */
    private final long[] moments = new long[MomentKind.values().length];
    /**
     * Newest first, kept to at most 6 entries by moment() and load.
     */
    private final ArrayDeque<Moment> recent = new ArrayDeque<>();
    /**
     * The last 16 session ids, newest first, so a repeated report for the same session is not
     * counted twice.
     */
    private final ArrayDeque<UUID> recorded = new ArrayDeque<>();

    Pair(UUID a, String an, UUID b, String bn) {
      this.id = UUID.randomUUID();
      this.a = a;
      this.b = b;
      this.nameA = an;
      this.nameB = bn;
    }

    /**
     * Assumes p is a or b; any other UUID yields a.
     */
    public UUID other(UUID p) {
      return a.equals(p) ? b : a;
    }

    public String otherName(UUID p) {
      return a.equals(p) ? nameB : nameA;
    }

    /**
     * Integer division at 20 ticks per second, so 3,599 ticks gives 2 minutes.
     */
    public long minutes() {
      return togetherTicks / 1200;
    }

    public boolean unlocked(int minutes) {
      return true;
    }

    public int stage() {
      return stageAt(togetherTicks);
    }

    /**
     * Each count is capped at 1,000,000, so the sum over six kinds cannot overflow.
     */
    public long momentCount() {
      long total = 0;
      for (var n : moments) total += n;
      return total;
    }

    public long count(MomentKind k) {
      return moments[k.ordinal()];
    }

    public List<Moment> recent() {
      return List.copyOf(recent);
    }
  }

  /** Total connected time needed to start a local progression band. */
  public static final long[] STAGES = {0, 3_600, 9_600, 24_000};

  public enum MomentKind {
    AFFECTION,
    SLEEP,
    WALK,
    CARRY,
    TOUCH,
    SCENE
  }

  /**
   * gesture is 0 to 7 for AFFECTION and -1 for every other kind; minute is the pair's minutes()
   * when the moment was recorded.
   */
  public record Moment(MomentKind kind, int gesture, long minute) {}

  /**
   * expires is the game tick from which the invitation is no longer valid.
   */
  public record Invite(UUID id, UUID from, String fromName, UUID to, String toName, long expires) {}

  public record Change(
      UUID id, UUID pair, UUID from, UUID to, boolean progression, long expires) {}

  /**
   * Walks up while the next threshold is reached, assuming STAGES is ascending; 10,000 ticks
   * passes 3,600 and 9,600 but not 24,000, giving stage 2, and negative ticks stay at 0.
   */
  public static int stageAt(long ticks) {
    int stage = 0;
    while (stage + 1 < STAGES.length && ticks >= STAGES[stage + 1]) stage++;
    return stage;
  }

  /**
   * Insertion-ordered, so save writes pairs in the order they were added or loaded.
   */
  private final Map<UUID, Pair> pairs = new LinkedHashMap<>();
  /**
   * Two entries per pair, one per member, pointing at the same object.
   */
  private final Map<UUID, Pair> pairsByPlayer = new HashMap<>();
  private final Map<UUID, Invite> invitations = new LinkedHashMap<>();
  /**
   * Sender and recipient both map to the same invite, so neither can send or receive another while
   * it is pending.
   */
  private final Map<UUID, Invite> invitationsByPlayer = new HashMap<>();
  /**
   * Game tick before which a player may not send a new invite; only the sender gets an entry.
   */
  private final Map<UUID, Long> cooldown = new HashMap<>();
  /**
   * Keyed by pair id, so each pair has at most one pending change.
   */
  private final Map<UUID, Change> changes = new HashMap<>();

  public Pair pair(UUID player) {
    return pairsByPlayer.get(player);
  }

  /**
   * True only when each player is either unpaired or paired with the other; if a is unpaired but b
   * is paired with someone else, the result is false.
   */
  public boolean allowed(UUID a, UUID b) {
    var p = pair(a);
    var q = pair(b);
    return (p == null || p.other(a).equals(b)) && (q == null || q.other(b).equals(a));
  }

  public Invite invitation(UUID player) {
    return invitationsByPlayer.get(player);
  }

  private void add(Pair p) {
    pairs.put(p.id, p);
    pairsByPlayer.put(p.a, p);
    pairsByPlayer.put(p.b, p);
  }

  private void remove(Invite i) {
    invitations.remove(i.id);
    invitationsByPlayer.remove(i.from);
    invitationsByPlayer.remove(i.to);
  }

  /**
   * Returns null for a self-invite, when either player is paired or already has an invite, or
   * while the sender is on cooldown. With now = 1,000, the invite expires at 1,600 and the sender
   * may offer again from 1,200.
   */
  public Invite offer(UUID a, String an, UUID b, String bn, long now) {
    if (a.equals(b)
        || pair(a) != null
        || pair(b) != null
        || invitation(a) != null
        || invitation(b) != null
        || now < cooldown.getOrDefault(a, 0L)) return null;
    var i = new Invite(UUID.randomUUID(), a, an, b, bn, now + 600);
    invitations.put(i.id, i);
    invitationsByPlayer.put(a, i);
    invitationsByPlayer.put(b, i);
    cooldown.put(a, now + 200);
    return i;
  }

  public Pair accept(UUID actor, UUID token, long now) {
    var i = invitations.get(token);
    // Only the recipient may accept, and only strictly before the expiry tick.
    if (i == null || !i.to.equals(actor) || now >= i.expires) return null;
    // The invite is consumed before the exclusivity check, so an accept that fails below still
    // needs a fresh offer.
    remove(i);
    if (pair(i.from) != null || pair(i.to) != null) return null;
    var p = new Pair(i.from, i.fromName, i.to, i.toName);
    add(p);
    return p;
  }

  /**
   * Only the sender or the recipient can cancel; any other actor or an unknown token changes
   * nothing.
   */
  public void cancel(UUID actor, UUID token) {
    var i = invitations.get(token);
    if (i != null && (i.from.equals(actor) || i.to.equals(actor))) remove(i);
  }

  /**
   * expected must equal the current pair id, so a request aimed at an earlier pair does nothing;
   * any pending change for the pair is dropped with it.
   */
  public boolean leave(UUID actor, UUID expected) {
    var p = pair(actor);
    if (p == null || !p.id.equals(expected)) return false;
    pairs.remove(p.id);
    pairsByPlayer.remove(p.a);
    pairsByPlayer.remove(p.b);
    changes.remove(p.id);
    return true;
  }

  public Change change(UUID actor) {
    var p = pair(actor);
    return p == null ? null : changes.get(p.id);
  }

  /**
   * The proposal flips the pair's current progression and is addressed to the partner. It expires
   * 400 ticks after now and is refused while another change is pending.
   */
  public boolean proposeChange(UUID actor, UUID expected, long now) {
    var p = pair(actor);
    if (p == null || !p.id.equals(expected) || changes.containsKey(p.id)) return false;
    changes.put(
        p.id, new Change(UUID.randomUUID(), p.id, actor, p.other(actor), !p.progression, now + 400));
    return true;
  }

  public boolean answerChange(UUID actor, UUID token, boolean accept, long now) {
    var c = change(actor);
    // Only the addressed partner may answer, before expiry; declining still removes the change.
    if (c == null || !c.id.equals(token) || !c.to.equals(actor) || now >= c.expires) return false;
    changes.remove(c.pair);
    // pair(actor) is non-null here because change(actor) found the change through it.
    if (accept) pair(actor).progression = c.progression;
    return true;
  }

  /**
   * Either member can withdraw the change if the token matches; unlike answerChange, there is no
   * expiry check.
   */
  public boolean cancelChange(UUID actor, UUID token) {
    var c = change(actor);
    if (c == null || !c.id.equals(token)) return false;
    changes.remove(c.pair);
    return true;
  }

  /**
   * Returns both members of every expired change, online or not, so the caller can refresh them;
   * it returns an immutable empty list when nothing expired.
   */
  public List<UUID> expireChanges(long now) {
    List<UUID> affected = null;
    var it = changes.values().iterator();
    while (it.hasNext()) {
      var c = it.next();
      if (now >= c.expires) {
        it.remove();
        if (affected == null) affected = new ArrayList<>();
        affected.add(c.from);
        affected.add(c.to);
      }
    }
    return affected == null ? List.of() : affected;
  }

  /**
   * Drops the player's pending invite from either side, the pair's pending change and the sender
   * cooldown; the pair itself stays.
   */
  public void disconnect(UUID actor) {
    var i = invitation(actor);
    if (i != null) remove(i);
    var p = pair(actor);
    if (p != null) changes.remove(p.id);
    cooldown.remove(actor);
  }

  /**
   * Removes from both invitation maps through the iterator and returns the expired invites, so the
   * caller can notify both parties.
   */
  public List<Invite> expire(long now) {
    List<Invite> expired = null;
    var it = invitations.values().iterator();
    while (it.hasNext()) {
      var i = it.next();
      if (now >= i.expires) {
        it.remove();
        invitationsByPlayer.remove(i.from);
        invitationsByPlayer.remove(i.to);
        if (expired == null) expired = new ArrayList<>();
        expired.add(i);
      }
    }
    return expired == null ? List.of() : expired;
  }

  /**
   * Returns a copy, so callers may iterate while the book changes.
   */
  public Collection<Pair> pairs() {
    return List.copyOf(pairs.values());
  }

  /**
   * Skips stale Pair objects by reference, clamps each credit to 0 to 20 ticks and caps the total
   * at 12,000,000; 11,999,990 plus 20 gives 12,000,000.
   */
  public void credit(Pair p, int ticks) {
    if (pairs.get(p.id) == p)
      p.togetherTicks = Math.min(12_000_000L, p.togetherTicks + Math.clamp(ticks, 0, 20));
  }

  /**
   * The actor and other must be current partners, and the session must not be among the last 16
   * recorded. On success it bumps the count for the kind, capped at 1,000,000, and pushes the
   * moment onto recent.
   */
  public boolean moment(UUID actor, UUID other, UUID session, MomentKind kind, int gesture) {
    var p = pair(actor);
    if (p == null || !p.other(actor).equals(other) || p.recorded.contains(session)) return false;
    p.recorded.addFirst(session);
    while (p.recorded.size() > 16) p.recorded.removeLast();
    p.moments[kind.ordinal()] = Math.min(1_000_000, p.moments[kind.ordinal()] + 1);
    p.recent.addFirst(
        new Moment(
            kind,
            kind == MomentKind.AFFECTION ? Math.clamp(gesture, 0, 7) : -1,
            p.minutes()));
    while (p.recent.size() > 6) p.recent.removeLast();
    return true;
  }

  /**
   * Writes Version 1 and one compound per pair.
   */
  public CompoundTag save() {
    var out = new CompoundTag();
    out.putInt("Version", 1);
    var list = new ListTag();
    for (var p : pairs.values()) {
      var t = new CompoundTag();
      t.putUUID("Id", p.id);
      t.putUUID("A", p.a);
      t.putUUID("B", p.b);
      t.putString("NameA", p.nameA);
      t.putString("NameB", p.nameB);
      t.putLong("TogetherTicks", p.togetherTicks);
      t.putBoolean("Progression", p.progression);
      // Moments and Recent are written only once a moment exists; load treats the missing keys as
      // empty.
      if (p.momentCount() > 0) {
        t.putLongArray("Moments", p.moments);
        var recent = new ListTag();
        for (var m : p.recent) {
          var entry = new CompoundTag();
          entry.putString("Kind", m.kind.name());
          entry.putInt("Gesture", m.gesture);
          entry.putLong("Minute", m.minute);
          recent.add(entry);
        }
        t.put("Recent", recent);
      }
      list.add(t);
    }
    out.put("Pairs", list);
    return out;
  }

  /**
   * Each pair entry gets its own try, so a malformed entry is skipped alone. Entries are skipped
   * when UUIDs are missing, a player pairs with itself, a member is already paired by an earlier
   * entry, or the id is a duplicate; the first entry wins.
   */
  public static RelationshipBook load(CompoundTag tag) {
    var result = new RelationshipBook();
    for (var item : tag.getList("Pairs", Tag.TAG_COMPOUND)) {
      try {
        var t = (CompoundTag) item;
        if (!(t.hasUUID("Id") && t.hasUUID("A") && t.hasUUID("B"))) continue;
        var a = t.getUUID("A");
        var b = t.getUUID("B");
        if (a.equals(b) || result.pair(a) != null || result.pair(b) != null) continue;
        var p = new Pair(a, t.getString("NameA"), b, t.getString("NameB"));
        p.id = t.getUUID("Id");
        p.togetherTicks = Math.clamp(t.getLong("TogetherTicks"), 0L, 12_000_000L);
        // An absent Progression key defaults to true.
        p.progression = !t.contains("Progression") || t.getBoolean("Progression");
        var counts = t.getLongArray("Moments");
        // Saved counts beyond the current kinds are ignored, and missing ones stay 0.
        for (int n = 0; n < Math.min(counts.length, p.moments.length); n++)
          p.moments[n] = Math.clamp(counts[n], 0, 1_000_000);
        for (var raw : t.getList("Recent", Tag.TAG_COMPOUND)) {
          // Saved newest first; addLast keeps that order while stopping at 6.
          if (p.recent.size() >= 6) break;
          try {
            var entry = (CompoundTag) raw;
            // An unknown kind name throws and is caught below, dropping only that entry.
            var kind = MomentKind.valueOf(entry.getString("Kind"));
            int g = entry.getInt("Gesture");
            // An affection entry with a gesture outside 0 to 7 is dropped, while other kinds get
            // their gesture reset to -1. The minute is clamped so it never exceeds the pair's
            // current minutes().
            if (kind == MomentKind.AFFECTION && (g < 0 || g >= 8)) continue;
            p.recent.addLast(
                new Moment(
                    kind,
                    kind == MomentKind.AFFECTION ? g : -1,
                    Math.clamp(entry.getLong("Minute"), 0L, p.minutes())));
          } catch (RuntimeException ignored) {
          }
        }
        if (!result.pairs.containsKey(p.id)) result.add(p);
      } catch (RuntimeException ignored) {
      }
    }
    return result;
  }
}
