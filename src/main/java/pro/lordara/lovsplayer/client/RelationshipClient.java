/*
 * Keeps the client's copy of the relationship snapshot, which arrives as JSON, and bumps a
 * revision counter so open screens can tell when it changed. When a snapshot brings a new invite
 * or change request addressed to the local player, it opens the relationship screen or posts a
 * chat notice. The query helpers combine the shared static state with the local player's UUID.
 * command picks which snapshot id goes with an action and forwards it through
 * InteractionClient.send. Logging out clears the state and bumps the revision again.
 */
package pro.lordara.lovsplayer.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.RelationshipServer;

/**
 * Client cache and compact command client.
 */
@EventBusSubscriber(modid = "lovsplayer", value = Dist.CLIENT)
public final class RelationshipClient {
    /**
     * Null before the first snapshot and after logout; every helper treats null as nothing pending
     * and not paired.
     */
    public static RelationshipServer.Snapshot state;
    /**
     * Incremented on every receive and on logout; RelationshipScreen compares it with its own
     * recorded value to decide when to rebuild its buttons.
     */
    public static int revision;

    /** True while someone has asked to pair with the local player. */
    public static boolean incoming() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && state != null && state.invite() != null && state.invite().to().equals(p.getUUID());
    }
    public static boolean paired() { return state != null && !state.pair().equals(Network.NONE); }

    /** True while the partner has requested a change from the local player. */
    public static boolean incomingChange() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && state != null && state.change() != null && state.change().to().equals(p.getUUID());
    }

    /** Every entry is unlocked regardless of the required minutes. */
    public static boolean unlocked(int minutes) { return true; }

    public static void receive(String json) {
        RelationshipServer.Snapshot previous = state;
        state = Clip.JSON.fromJson(json, RelationshipServer.Snapshot.class);
        revision++;
        Minecraft mc = Minecraft.getInstance();
        // Reacts only when the invite id differs from the previous snapshot's, so repeated
        // snapshots carrying the same invite don't reopen the screen or repeat the notice.
        if (incoming() && (previous == null || previous.invite() == null || !previous.invite().id().equals(state.invite().id()))) {
            // Opens the screen only when no other screen is up and InteractionClient.local() is
            // null; otherwise the player gets a chat line naming the inviter and the OPEN key.
            if (mc.screen == null && InteractionClient.local() == null) mc.setScreen(new RelationshipScreen(null, -1));
            else if (mc.player != null) mc.player.displayClientMessage(InteractionClient.text("relation.invite_notice",
                    state.invite().fromName(), PlayerKeys.OPEN.getTranslatedKeyMessage()), false);
        }
        if (incomingChange() && (previous == null || previous.change() == null
                || !previous.change().id().equals(state.change().id())) && mc.player != null) {
            if (mc.screen == null && InteractionClient.local() == null) mc.setScreen(new RelationshipScreen(null, -1));
            else mc.player.displayClientMessage(InteractionClient.text("relation.change_notice", state.name()), false);
        }
    }

    public static void command(int action, int target) {
        // Actions 6 and 7 carry the pending change id, 2 and 3 the pending invite id, and every
        // other action the pair id; with no state, or no matching change or invite, Network.NONE
        // is sent. Example: action 2 with no invite pending sends NONE.
        UUID identity = state == null ? Network.NONE : (action == 6 || action == 7)
                ? (state.change() == null ? Network.NONE : state.change().id())
                : ((action == 2 || action == 3) ? (state.invite() == null ? Network.NONE : state.invite().id())
                : state.pair());
        InteractionClient.send(13, identity, target, action, 0f, 0f);
    }

    /**
     * Dropping the state and bumping the revision makes an open RelationshipScreen rebuild into
     * its loading view.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { state = null; revision++; }
    private RelationshipClient() {}
}
