/*
 * Keeps sessions keyed by their own id and, in a second map, keyed by the id of each actor they
 * list, so a player's session can be looked up directly. put and remove keep both maps in step.
 * The entry view is unmodifiable, so changes can go only through put, remove and clear.
 */
package pro.lordara.lovsplayer.client;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import pro.lordara.lovsplayer.SessionState;

/** Read-only session map that also indexes each session by its participating players. */
public final class ClientSessions extends AbstractMap<UUID, SessionState> {
    private final Map<UUID, SessionState> sessions = new HashMap<>();
    /**
     * Maps an actor id to the session listing it; if two sessions share an actor, the one put last
     * wins.
     */
    private final Map<UUID, SessionState> players = new HashMap<>();
    private final Set<Map.Entry<UUID, SessionState>> entries = Collections.unmodifiableMap(sessions).entrySet();

    public SessionState forPlayer(UUID player) { return players.get(player); }

    private void detach(SessionState old) {
        // The two-argument remove drops an actor only while it still points at old, so an actor
        // already claimed by another session keeps that mapping.
        if (old != null) for (var actor : old.actors) players.remove(actor.id, old);
    }

    @Override public SessionState put(UUID id, SessionState state) {
        Objects.requireNonNull(state);
        var old = sessions.put(id, state);
        // Detaching before re-adding means actors carried over into the replacement are simply
        // mapped again, now to the new state.
        detach(old);
        for (var actor : state.actors) players.put(actor.id, state);
        return old;
    }

    @Override public SessionState remove(Object id) {
        var old = sessions.remove(id);
        detach(old);
        return old;
    }

    @Override public void clear() { sessions.clear(); players.clear(); }
    @Override public SessionState get(Object id) { return sessions.get(id); }
    @Override public boolean containsKey(Object id) { return sessions.containsKey(id); }
    @Override public int size() { return sessions.size(); }
    @Override public Set<Map.Entry<UUID, SessionState>> entrySet() { return entries; }
}
