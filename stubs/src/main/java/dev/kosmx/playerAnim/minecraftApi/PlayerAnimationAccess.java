// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import net.minecraft.client.player.AbstractClientPlayer;

/** Gives every client player one animation stack, filled by the registered listeners when made. */
public final class PlayerAnimationAccess {
    /** Called once for each player's new stack, so listeners can add their layers. */
    @FunctionalInterface
    public interface AnimationRegister {
        void registerAnimation(AbstractClientPlayer player, AnimationStack stack);
    }

    /** A plain listener list. */
    public static final class Listeners<T> {
        private final List<T> listeners = new ArrayList<>();

        public void register(T listener) {
            listeners.add(listener);
        }

        public List<T> listeners() {
            return List.copyOf(listeners);
        }
    }

    public static final Listeners<AnimationRegister> REGISTER_ANIMATION_EVENT = new Listeners<>();
    private static final Map<AbstractClientPlayer, AnimationStack> STACKS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    /** The player's stack; made (and handed to every listener) the first time it is asked for. */
    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        AnimationStack stack = STACKS.get(player);
        if (stack == null) {
            stack = new AnimationStack();
            STACKS.put(player, stack);
            for (AnimationRegister l : REGISTER_ANIMATION_EVENT.listeners()) l.registerAnimation(player, stack);
        }
        return stack;
    }
}
