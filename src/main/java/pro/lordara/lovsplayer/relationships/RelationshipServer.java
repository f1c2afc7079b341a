/*
 * Runs the server side of relationships. It handles client commands, pushes each player a Snapshot
 * as JSON, credits shared time once a second, records moments from finished two-person scenes, and
 * clears caches on logout and server stop. Persistent state is the RelationshipBook inside the
 * Relationships saved data. This class keeps only a per-player query throttle and the last
 * Snapshot sent, which lets send skip unchanged updates. Paths that change pair data call setDirty
 * and then refresh both partners. All times are overworld game ticks, the same clock the book uses
 * for expiry.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.DownedServer;
import pro.lordara.lovsplayer.InteractionServer;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.anim.Clip;

@EventBusSubscriber(modid = "lovsplayer")
public final class RelationshipServer {
  /**
   * Record equality covers every field, including the invite and the recent list, so send re-sends
   * only when something the client sees changes.
   */
  public record Snapshot(
      UUID pair,
      UUID partner,
      String name,
      long minutes,
      boolean progression,
      RelationshipBook.Invite invite,
      long seconds,
      int stage,
      boolean online,
      boolean nearby,
      long moments,
      List<RelationshipBook.Moment> recent,
      RelationshipBook.Change change) {}

  /**
   * Last game tick at which each player's status query (command 0) was honoured.
   */
  private static final Map<UUID, Long> queries = new HashMap<>();
  /**
   * The last Snapshot sent to each player; removing an entry forces the next send to go out.
   */
  private static final Map<UUID, Snapshot> sent = new HashMap<>();

  static long now(ServerPlayer p) {
    return p.server.overworld().getGameTime();
  }

  /**
   * Both players must be alive, not spectating, not downed, in the same level, within 5 blocks (25
   * is the squared distance) and in line of sight; a player is never near itself.
   */
  static boolean near(ServerPlayer a, ServerPlayer b) {
    return a != null
        && b != null
        && a != b
        && a.isAlive()
        && b.isAlive()
        && !a.isSpectator()
        && !b.isSpectator()
        && a.level() == b.level()
        && a.distanceToSqr(b) <= 25.0
        && a.hasLineOfSight(b)
        && !DownedServer.active(a.getUUID())
        && !DownedServer.active(b.getUUID());
  }

  /**
   * Unpaired players get NONE ids, an empty name and zero counts. online means the partner is
   * connected, and nearby reuses the sharedTime rule.
   */
  public static void send(ServerPlayer p) {
    var book = Relationships.get(p.server).book;
    var pair = book.pair(p.getUUID());
    var partner =
        pair == null ? null : p.server.getPlayerList().getPlayer(pair.other(p.getUUID()));
    var value =
        new Snapshot(
            pair == null ? Network.NONE : pair.id,
            pair == null ? Network.NONE : pair.other(p.getUUID()),
            pair == null ? "" : pair.otherName(p.getUUID()),
            pair == null ? 0 : pair.minutes(),
            false,
            book.invitation(p.getUUID()),
            pair == null ? 0 : pair.togetherTicks / 20,
            pair == null ? 0 : pair.stage(),
            partner != null,
            sharedTime(p, partner),
            pair == null ? 0 : pair.momentCount(),
            pair == null ? List.of() : pair.recent(),
            null);
    if (value.equals(sent.get(p.getUUID()))) return;
    PacketDistributor.sendToPlayer(
        p, new Network.Update("relationship", Clip.JSON.toJson(value)));
    sent.put(p.getUUID(), value);
  }

  /**
   * Refreshes every online player touched by an expired invite or change; offline ids are skipped.
   */
  private static void expire(MinecraftServer server, RelationshipBook book, long now) {
    for (var i : book.expire(now))
      for (var id : List.of(i.from(), i.to())) {
        var p = server.getPlayerList().getPlayer(id);
        if (p != null) send(p);
      }
    for (var id : book.expireChanges(now)) {
      var p = server.getPlayerList().getPlayer(id);
      if (p != null) send(p);
    }
  }

  static void sendPair(ServerPlayer p, UUID other) {
    send(p);
    var q = p.server.getPlayerList().getPlayer(other);
    if (q != null) send(q);
  }

  static void message(ServerPlayer p, String key) {
    p.displayClientMessage(Component.translatable("lovsplayer.relation." + key), true);
  }

  /**
   * minutes is not used; the result is only the book's exclusivity check.
   */
  public static boolean unlocked(ServerPlayer from, ServerPlayer to, int minutes) {
    return Relationships.allowed(from.server, from.getUUID(), to.getUUID());
  }

  /**
   * Values 5 to 7 only reply all_available. Value 0 resends status, 1 invites, 2 accepts, 3
   * declines or cancels, 4 leaves the pair, and other values are ignored.
   */
  public static void command(ServerPlayer p, Network.Command c) {
    if (c.value() >= 5 && c.value() <= 7) {
      message(p, "all_available");
      return;
    }

    long now = now(p);
    if (c.value() == 0) {
      // The default of -100 lets the first query through; after a query at tick 1,000, one at
      // 1,003 is ignored because 3 < 5.
      if (now - queries.getOrDefault(p.getUUID(), -100L) < 5) return;
      queries.put(p.getUUID(), now);
    }
    var data = Relationships.get(p.server);
    var book = data.book;
    // Expiring first means an invite or change already past its tick cannot be acted on by this
    // command.
    expire(p.server, book, now);

    switch (c.value()) {
      case 0 -> send(p);
      case 1 -> { // Invite
        // The target is looked up only in the sender's level.
        Entity target = p.serverLevel().getEntity(c.target());
        if (!(target instanceof ServerPlayer q)
            || !near(p, q)
            || InteractionServer.reserved(p.getUUID())
            || InteractionServer.reserved(q.getUUID())) {
          message(p, "near");
          return;
        }
        var invite =
            book.offer(p.getUUID(), p.getGameProfile().getName(), q.getUUID(),
                q.getGameProfile().getName(), now);
        // A refused offer also refreshes the sender, so the client shows why it is unavailable.
        if (invite == null) {
          message(p, "unavailable");
          send(p);
        } else sendPair(p, q.getUUID());
      }
      case 2 -> { // Accept
        var invite = book.invitation(p.getUUID());
        // A stale or mismatched token is ignored without any message.
        if (invite == null || !invite.id().equals(c.token()) || !invite.to().equals(p.getUUID()))
          return;
        var q = p.server.getPlayerList().getPlayer(invite.from());
        // q is null when the sender is offline, and near is false for null, so the invite is
        // cancelled.
        if (!near(p, q)
            || InteractionServer.reserved(p.getUUID())
            || InteractionServer.reserved(q.getUUID())) {
          book.cancel(p.getUUID(), invite.id());
          sendPair(p, invite.from());
          message(p, "near");
          return;
        }
        // accept re-checks the token and expiry and re-checks exclusivity.
        if (book.accept(p.getUUID(), c.token(), now) != null) {
          data.setDirty();
          sendPair(p, invite.from());
        }
      }
      case 3 -> { // Decline/cancel
        var invite = book.invitation(p.getUUID());
        if (invite != null) {
          // book.cancel ignores a token that does not match the pending invite, while both parties
          // are refreshed either way.
          book.cancel(p.getUUID(), c.token());
          sendPair(p, invite.from().equals(p.getUUID()) ? invite.to() : invite.from());
        }
      }
      case 4 -> { // Leave the pair
        var pair = book.pair(p.getUUID());
        // The token must be the current pair id.
        if (pair == null || !book.leave(p.getUUID(), c.token())) return;
        // Shared sessions are ended before the ex-partners are refreshed.
        InteractionServer.endRelationships(p);
        data.setDirty();
        sendPair(p, pair.other(p.getUUID()));
        message(p, "ended");
      }
      default -> {}
    }
  }

  /**
   * Clearing the cached snapshot forces a full send; a paired player's partner is also refreshed
   * so they see the player online.
   */
  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    sent.remove(p.getUUID());
    var pair = Relationships.get(p.server).book.pair(p.getUUID());
    if (pair == null) send(p);
    else sendPair(p, pair.other(p.getUUID()));
  }

  /**
   * The invite and pair are read before disconnect wipes the invite, so the other party can still
   * be notified.
   */
  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    var book = Relationships.get(p.server).book;
    var invite = book.invitation(p.getUUID());
    var pair = book.pair(p.getUUID());
    book.disconnect(p.getUUID());
    queries.remove(p.getUUID());
    sent.remove(p.getUUID());
    if (invite != null) {
      ServerPlayer q =
          p.server.getPlayerList().getPlayer(invite.from().equals(p.getUUID()) ? invite.to() : invite.from());
      if (q != null) send(q);
    }
    if (pair != null) {
      ServerPlayer q = p.server.getPlayerList().getPlayer(pair.other(p.getUUID()));
      if (q != null) {
        // The partner's cache is cleared so the online change is sent even if other fields match.
        sent.remove(q.getUUID());
        send(q);
      }
    }
  }

  /**
   * Same liveness, level and downed checks as near, but without line of sight. Any helping session
   * on either side blocks credit, and otherwise the range is 5 blocks.
   */
  private static boolean sharedTime(ServerPlayer a, ServerPlayer b) {
    if (a == null
        || b == null
        || !a.isAlive()
        || !b.isAlive()
        || a.isSpectator()
        || b.isSpectator()
        || a.level() != b.level()
        || DownedServer.active(a.getUUID())
        || DownedServer.active(b.getUUID())) return false;
    var scene = InteractionServer.session(a.getUUID());
    var other = InteractionServer.session(b.getUUID());
    if (scene != null && scene.helping || other != null && other.helping) return false;
    // An active joint scene with the partner counts as shared time regardless of distance.
    else if (scene != null && !scene.helping && !scene.waitingForJoin && scene.actor(b.getUUID()) != null)
      return true;
    return a.distanceToSqr(b) <= 25.0;
  }

  public static void finished(
      MinecraftServer server, SessionState scene, String reason, long age, int gesture) {
    if (!reason.equals("finished")
        || scene.helping
        || age < 100
        || scene.actors.size() != 2) return;
    // Only finished two-person scenes of at least 100 ticks are recorded as moments.
    UUID a = scene.initiator().id;
    UUID b = scene.recipient().id;
    // Checked in priority order: a scene with both sleep and affection set counts as SLEEP, and
    // action is consulted only when neither is set.
    var kind =
        scene.sleep != null
            ? RelationshipBook.MomentKind.SLEEP
            : scene.affection != null
                ? RelationshipBook.MomentKind.AFFECTION
                : scene.action == 5
                    ? RelationshipBook.MomentKind.WALK
                    : scene.action == 6
                        ? RelationshipBook.MomentKind.CARRY
                        : scene.action == 4
                            ? RelationshipBook.MomentKind.TOUCH
                            : RelationshipBook.MomentKind.SCENE;
    var data = Relationships.get(server);
    // The book refuses when the two are no longer partners or the scene id was already recorded,
    // so nothing is saved or sent.
    if (!data.book.moment(a, b, scene.id, kind, gesture)) return;
    data.setDirty();
    for (var id : List.of(a, b)) {
      ServerPlayer p = server.getPlayerList().getPlayer(id);
      if (p != null) send(p);
    }
  }

  /**
   * Runs every 20 server ticks, matching the 20 credited. The visited set handles each pair once
   * even when both members are online; pairs with no member online are never visited and earn
   * nothing.
   */
  @SubscribeEvent
  public static void tick(ServerTickEvent.Post e) {
    MinecraftServer server = e.getServer();
    if (server.getTickCount() % 20 != 0) return;
    long now = server.overworld().getGameTime();
    var data = Relationships.get(server);
    expire(server, data.book, now);
    HashSet<UUID> visited = new HashSet<>();
    for (ServerPlayer a : server.getPlayerList().getPlayers()) {
      var pair = data.book.pair(a.getUUID());
      if (pair == null || !visited.add(pair.id)) continue;
      var b = server.getPlayerList().getPlayer(pair.other(a.getUUID()));
      boolean nearby = sharedTime(a, b);
      if (nearby) {
        long before = pair.togetherTicks;
        data.book.credit(pair, 20);
        if (before != pair.togetherTicks) data.setDirty();
        // Sends when the whole-minute count rolls over; 1,190 to 1,210 ticks moves from minute 0
        // to 1.
        if (before / 1_200 != pair.minutes()) {
          // b is non-null here because sharedTime is false for a null partner.
          send(a);
          send(b);
        }
      }
      var previous = sent.get(a.getUUID());
      if (previous == null
          || previous.online() != (b != null)
          || previous.nearby() != nearby
          || (nearby && server.getTickCount() % 200 == 0)) {
        send(a);
        if (b != null) send(b);
      }
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent e) {
    queries.clear();
    sent.clear();
  }

  private RelationshipServer() {}
}
