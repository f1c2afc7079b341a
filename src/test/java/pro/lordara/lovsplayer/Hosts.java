package pro.lordara.lovsplayer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import standin.ClientHost;
import standin.Host;

/** Starts the mod the way the host does, and speaks for players in packets. */
final class Hosts {
    /** A dedicated server running the mod in the run folder. */
    static Host dedicated(Path run) {
        Host host = Host.load(Dist.DEDICATED_SERVER, run, LovsPlayer.class);
        host.startServer();
        return host;
    }

    /** A client with its integrated server running the mod, and the local player logged in. */
    static ClientHost client(Path run, String local) {
        ClientHost client = ClientHost.start(run, LovsPlayer.class);
        client.joinLocal(local);
        return client;
    }

    /** A player's Network.Command, through the codec to the server handler, as the client sends it. */
    static void command(Host host, ServerPlayer player, int op, int target, int value, float x, float y) {
        host.sendCommand(player, new Network.Command(op, Network.NONE, target, value, x, y));
    }

    static void command(Host host, ServerPlayer player, int op, int target, int value) {
        command(host, player, op, target, value, 0F, 0F);
    }

    /** A Network.Command naming a session or invite by its token. */
    static void command(Host host, ServerPlayer player, int op, UUID token, int target, int value) {
        host.sendCommand(player, new Network.Command(op, token, target, value, 0F, 0F));
    }

    /** The id of the last invite the player received. */
    static UUID lastInvite(Host host, ServerPlayer player) {
        return pro.lordara.lovsplayer.anim.Clip.JSON.fromJson(updates(host, player, "invite").getLast().json(),
                InteractionServer.Invitation.class).invite().id();
    }

    /** The player accepts (op 1) the last invite it received; returns the invite's id. */
    static UUID accept(Host host, ServerPlayer player) {
        UUID invite = lastInvite(host, player);
        command(host, player, Network.ACCEPT, invite, 0, 0);
        return invite;
    }

    /** One player invites (op 0) another with this action and the other accepts (op 1); returns the invite's id. */
    static UUID invite(Host host, ServerPlayer from, ServerPlayer to, int action) {
        command(host, from, Network.REQUEST, to.getId(), action);
        return accept(host, to);
    }

    /** A remote player a block in front of the local one, facing it; returns the remote player's server side. */
    static ServerPlayer pair(ClientHost client, String remote) {
        ServerPlayer local = client.serverPlayer, other = client.serverOf(client.joinRemote(remote));
        other.moveTo(local.getX(), local.getY(), local.getZ() + 1, 180, 0);
        other.yBodyRot = 180;
        other.setYHeadRot(180);
        client.tick();
        return other;
    }

    /** Turns the local player's view to this yaw and pitch by the mouse (0.15 degrees a pixel). */
    static void aim(ClientHost client, float yaw, float pitch) {
        var mouse = client.mc.mouseHandler;
        client.moveMouse(mouse.xpos + (yaw - client.mc.player.getYRot()) / 0.15, mouse.ypos + (pitch - client.mc.player.getXRot()) / 0.15);
    }

    /** The local player invites the other, who accepts. */
    static void invite(ClientHost client, ServerPlayer other, int action) {
        invite(client.host, client.serverPlayer, other, action);
    }

    /** The updates of one kind the player has received, oldest first. */
    static List<Network.Update> updates(Host host, ServerPlayer player, String kind) {
        return host.received(player, Network.Update.class).stream().filter(u -> u.kind().equals(kind)).toList();
    }

    /** A left click on the open screen's widget with this message, at its centre (window pixels are twice GUI units). */
    static void click(ClientHost client, String message) {
        var widget = client.mc.screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(message)).findFirst().orElseThrow();
        client.moveMouse((widget.getX() + widget.getWidth() / 2.0) * 2, (widget.getY() + widget.getHeight() / 2.0) * 2);
        client.mouseButton(0, true);
        client.mouseButton(0, false);
    }

    /** A stone floor (9 by 9, under y) and a red bed whose foot is at foot, its head one block toward facing. */
    static void bed(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos foot, net.minecraft.core.Direction facing) {
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                level.setBlock(foot.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        var bed = net.minecraft.world.level.block.Blocks.RED_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.FACING, facing);
        level.setBlock(foot, bed, 3);
        level.setBlock(foot.relative(facing), bed.setValue(net.minecraft.world.level.block.BedBlock.PART,
                net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
    }

    private Hosts() {
    }
}
