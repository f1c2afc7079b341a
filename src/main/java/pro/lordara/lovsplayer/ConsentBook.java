/*
 * Keeps pairs of players tied to one session at a time, so no player is in two interactions.
 * `offer` creates a pending invitation that the recipient must answer, while `reserveHelp` and
 * `reservePrank` reserve both players at once with a fresh token. In the `reserved` map both
 * players of a pair point to the same session id, which is either the invitation id or the token.
 * A refused invitation frees both players right away. An accepted one stays reserved until
 * `release`, `removePlayer` or `clear`.
 */
package pro.lordara.lovsplayer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pro.lordara.lovsplayer.anim.Clip;

public final class ConsentBook {
    /**
     * `expires` is the first `now` at which `answer` rejects the invitation.
     */
    public record Invite(UUID id, UUID initiator, UUID recipient, int action, long expires) {}

    /**
     * A LinkedHashMap keeps offer order, so `invitations()` lists the oldest first.
     */
    private final Map<UUID, Invite> invites = new LinkedHashMap<>();
    private final Map<UUID, UUID> reserved = new HashMap<>();
    /**
     * Each entry is the earliest `now` at which that initiator may offer again.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();

    public Invite offer(UUID initiator, UUID recipient, int action, long now) {
        // Refused if either player is reserved in any way. For example, a player with a pending
        // offer can neither send nor receive another.
        if (initiator.equals(recipient) || !Actions.supported(action)
                || reserved.containsKey(initiator) || reserved.containsKey(recipient)
                || now < cooldown.getOrDefault(initiator, 0L)) return null;
        // The invitation expires 400 after `now`, while the initiator's cooldown below is 40.
        Invite invite = new Invite(UUID.randomUUID(), initiator, recipient, action, now + 20L * 20);
        invites.put(invite.id(), invite);
        reserved.put(initiator, invite.id());
        reserved.put(recipient, invite.id());
        // The cooldown is set only when an offer succeeds, and only for the initiator.
        cooldown.put(initiator, now + 40);
        return invite;
    }

    public Invite get(UUID invitation) { return invites.get(invitation); }

    /** Reserves two free players for a help action; no recipient consent is asked. */
    public UUID reserveHelp(UUID helper, UUID victim, int action) {
        if (helper.equals(victim) || !Clip.help(action)
                || reserved.containsKey(helper) || reserved.containsKey(victim)) return null;
        UUID token = UUID.randomUUID();
        reserved.put(helper, token); reserved.put(victim, token);
        return token;
    }

    public UUID reserved(UUID player) { return reserved.get(player); }

    /** Reserves two free players for a prank; no recipient prompt is shown. */
    public UUID reservePrank(UUID initiator, UUID recipient, int prank) {
        if (initiator.equals(recipient) || !PrankRules.supported(prank)
                || reserved.containsKey(initiator) || reserved.containsKey(recipient)) return null;
        UUID token = UUID.randomUUID();
        reserved.put(initiator, token); reserved.put(recipient, token);
        return token;
    }

    public Invite answer(UUID player, UUID invitation, boolean accept, long now) {
        Invite invite = invites.get(invitation);
        // Only the recipient may answer, and only before expiry. An expired invitation stays
        // listed, with both players reserved, until it is released or cleared.
        if (invite == null || !player.equals(invite.recipient) || now >= invite.expires) return null;
        // On acceptance the invitation leaves the map, but both players stay reserved under its
        // id.
        invites.remove(invitation);
        if (!accept) release(invitation);
        return invite;
    }

    public boolean participant(UUID player, UUID session) { return session.equals(reserved.get(player)); }

    /**
     * Works the same for invitation ids and help or prank tokens: every player mapped to the
     * session is freed.
     */
    public void release(UUID session) {
        invites.remove(session);
        reserved.values().removeIf(session::equals);
    }

    /** Immutable snapshot of the pending invitations. */
    public List<Invite> invitations() { return List.copyOf(invites.values()); }

    public boolean hasInvitations() { return !invites.isEmpty(); }

    /**
     * Releases the player's whole session, which frees the partner too, and forgets the player's
     * cooldown.
     */
    public void removePlayer(UUID player) {
        UUID session = reserved.get(player);
        if (session != null) release(session);
        cooldown.remove(player);
    }

    public void clear() { invites.clear(); reserved.clear(); cooldown.clear(); }
}
