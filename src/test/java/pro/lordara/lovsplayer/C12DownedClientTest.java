package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.mixin.MouseTurnMixin;
import standin.ClientHost;

class C12DownedClientTest {
    @TempDir
    Path run;

    /** The local player and Bob (remote) a block and a half apart on a stone floor. */
    private static ClientHost withBob(Path run, String local) {
        ClientHost client = Hosts.client(run, local);
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) client.host.server.overworld().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        client.serverPlayer.moveTo(0.5, 0, 0.5, 0, 0);
        client.serverOf(client.joinRemote("Bob")).moveTo(0.5, 0, 2, 180, 0);
        client.mc.player.moveTo(0.5, 0, 0.5, 0, 0);
        client.tick();
        return client;
    }

    private static void kill(ServerPlayer victim, ServerPlayer killer) {
        victim.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, killer), 100);
    }

    /** One mouse turn through the hook: MouseTurnMixin's handler in place of MouseHandler.turnPlayer's player.turn(dx, dy). */
    private static void turn(ClientHost client, double dx, double dy) throws ReflectiveOperationException {
        Method hook = MouseTurnMixin.class.getDeclaredMethod("lovsplayer$turn", LocalPlayer.class, double.class, double.class);
        hook.setAccessible(true);
        hook.invoke(new MouseTurnMixin() {}, client.mc.player, dx, dy);
    }

    @Test
    void downedPlayerIsFrozenCountsDownAndOrbitsTheCamera() throws Exception {
        ClientHost client = withBob(run, "Alice");
        var alice = client.serverPlayer;
        var bob = client.serverOf(client.mc.level.players().stream().filter(p -> p != client.mc.player).findFirst().orElseThrow());

        kill(alice, bob);
        client.tick();
        DownedState state = Clip.JSON.fromJson(Hosts.updates(client.host, alice, "downed").getLast().json(), DownedState.class);
        assertNotNull(state);

        client.frame(0F);
        assertTrue(client.screenText().stream().anyMatch(t -> t.equals("lovsplayer.downed.timer 10")), client.screenText().toString());

        // Movement, facing and the attack/use keys are frozen; clicks are swallowed.
        client.mc.player.input.forwardImpulse = 1F;
        client.mc.player.input.jumping = true;
        client.mc.options.keyAttack.setDown(true);
        client.tick();
        assertEquals(0F, client.mc.player.input.forwardImpulse);
        assertFalse(client.mc.player.input.jumping);
        assertFalse(client.mc.options.keyAttack.isDown());
        assertEquals(state.yaw(), client.mc.player.getYRot());
        client.mouseButton(0, true);
        client.mouseButton(0, false);
        assertFalse(client.mc.options.keyAttack.consumeClick());

        // Third person: the mouse orbits the downed camera and leaves the player's facing alone.
        client.mc.options.cameraType = CameraType.THIRD_PERSON_BACK;
        client.frame(0F);
        var camera = client.mc.gameRenderer.getMainCamera();
        assertEquals(state.yaw(), camera.getYRot(), 1e-4F);
        assertEquals(25F, camera.getXRot(), 1e-4F);
        turn(client, 100, 20);
        assertEquals(state.yaw(), client.mc.player.getYRot());
        client.frame(0F);
        assertEquals(Mth.wrapDegrees(state.yaw() + 13F), camera.getYRot(), 1e-3F);
        assertEquals(27.6F, camera.getXRot(), 1e-3F);
        turn(client, 0, 1000);
        client.frame(0F);
        assertEquals(89F, camera.getXRot(), 1e-4F, "pitch clamped");

        // First person: the movement is still consumed, the orbit stays put.
        client.mc.options.cameraType = CameraType.FIRST_PERSON;
        turn(client, 100, 0);
        assertEquals(state.yaw(), client.mc.player.getYRot());
        client.mc.options.cameraType = CameraType.THIRD_PERSON_BACK;
        client.frame(0F);
        assertEquals(Mth.wrapDegrees(state.yaw() + 13F), camera.getYRot(), 1e-3F);
        client.stop();
    }

    @Test
    void helpHintForANearbyDownedPlayer() {
        // Another local player than the other test's, so its downing can't leak in.
        ClientHost client = withBob(run, "Carol");
        var carol = client.serverPlayer;
        var bob = client.serverOf(client.mc.level.players().stream().filter(p -> p != client.mc.player).findFirst().orElseThrow());
        kill(bob, carol);
        client.tick();
        client.frame(0F);
        assertTrue(client.screenText().stream().anyMatch(t -> t.startsWith("lovsplayer.downed.activate")), client.screenText().toString());

        // Too far away: no hint.
        carol.moveTo(0.5, 0, -30, 0, 0);
        client.mc.player.moveTo(0.5, 0, -30, 0, 0);
        client.tick();
        client.frame(0F);
        assertTrue(client.screenText().stream().noneMatch(t -> t.startsWith("lovsplayer.downed")), client.screenText().toString());
        client.stop();
    }
}
