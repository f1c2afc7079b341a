/*
 * Finds a free bed near the local player, lists other players who could be offered it, and sends
 * the chosen offer to the server. nearby scans the surrounding blocks for an unoccupied two-part
 * bed. hud caches that result every 10 game ticks to show a hint, and open uses it to launch the
 * offer screen, which fills its list from candidates and sends the choice through offer. clear
 * resets the cached hint.
 */
package pro.lordara.lovsplayer.client;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.sleep.SleepBed;

/** Client side of bed-based sleep encounters. */
public final class BedSleepClient {
    /**
     * Starting at -100 makes the first hud call search at once; clear restores this value.
     */
    private static long lastCheck = -100L;
    private static BlockPos hintBed;

    /**
     * Returns the nearest valid bed foot within 3 blocks, or null when none is found, when there
     * is no player or level, or when beds do not work in this dimension.
     */
    public static BlockPos nearby() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.level.dimensionType().bedWorks()) return null;
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        int radius = 3;
        // Scans a 7×7×7 cube and keeps only foot blocks whose centre is within 3 blocks: a foot
        // 2.5 blocks away (6.25) is kept, while a cube corner at 3,3,3 (27) is dropped.
        for (BlockPos pos : BlockPos.betweenClosed(
                mc.player.blockPosition().offset(-radius, -radius, -radius),
                mc.player.blockPosition().offset(radius, radius, radius))) {
            if (!mc.level.hasChunkAt(pos)) continue;
            BlockState state = mc.level.getBlockState(pos);
            if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.FOOT
                    || state.getValue(BedBlock.OCCUPIED)) continue;
            // The head half sits one block in the bed's facing direction; it must be the same bed
            // block, marked as head, and also unoccupied.
            BlockPos headPos = pos.relative(state.getValue(BedBlock.FACING));
            BlockState head = mc.level.getBlockState(headPos);
            if (head.getBlock() != state.getBlock() || head.getValue(BedBlock.PART) != BedPart.HEAD
                    || head.getValue(BedBlock.OCCUPIED)) continue;
            double distance = mc.player.position().distanceToSqr(Vec3.atCenterOf(pos));
            if (distance <= radius * radius && distance < bestDistance) {
                bestDistance = distance;
                // betweenClosed reuses one mutable position, so the match is copied before the
                // loop moves it.
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Other players who are alive and are not spectating, sleeping, downed or already in an
     * interaction, who are within sleep range of the bed and in sight; nearest first, and empty
     * when there is no level or player.
     */
    static List<AbstractClientPlayer> candidates(BlockPos bed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return List.of();
        return mc.level.players().stream()
                .filter(player -> player != mc.player && player.isAlive() && !player.isSpectator()
                        && !player.isSleeping() && DownedClient.get(player.getUUID()) == null
                        && InteractionClient.forPlayer(player.getUUID()) == null
                        && SleepBed.inRange(mc.player.position(), player.position(), bed)
                        && mc.player.hasLineOfSight(player))
                .sorted(Comparator.comparingDouble(player -> mc.player.distanceToSqr(player))).toList();
    }

    /**
     * True for either bed half under the crosshair, whether free or not.
     */
    static boolean lookingAtBed() {
        return Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && Minecraft.getInstance().level.getBlockState(hit.getBlockPos()).getBlock() instanceof BedBlock;
    }

    /**
     * Does nothing when no bed is near; target becomes the preferred entry in the screen's list.
     */
    static void open(Screen parent, int target) {
        BlockPos bed = nearby();
        if (bed != null) Minecraft.getInstance().setScreen(new BedSleepOfferScreen(parent, bed, target));
    }

    static void offer(int target, BlockPos bed) {
        // Sends the target entity id and the bed position to the server.
        PacketDistributor.sendToServer(new Network.SleepOffer(target, bed));
    }

    static void hud(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        // The hint shows only when the player has no interaction, pending invitation or downed
        // state and is not spectating.
        if (InteractionClient.local() != null || InteractionClient.invitation != null
                || DownedClient.local() != null || mc.player.isSpectator()) return;
        // The bed search runs at most every 10 game ticks, and the result is reused in between.
        if (mc.level.getGameTime() - lastCheck >= 10) { lastCheck = mc.level.getGameTime(); hintBed = nearby(); }
        if (hintBed == null) return;
        graphics.drawCenteredString(mc.font, InteractionClient.text("sleep.offer_hint",
                PlayerKeys.OPEN.getTranslatedKeyMessage()), graphics.guiWidth() / 2, graphics.guiHeight() - 79, 0xffffd8e6);
    }

    static void clear() { hintBed = null; lastCheck = -100L; }
    private BedSleepClient() {}
}
