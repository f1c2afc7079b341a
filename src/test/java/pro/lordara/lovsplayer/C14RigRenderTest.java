/*
 * Renders a remote player through the client's entity render dispatcher into a counting buffer
 * source. It then checks, from vertex counts per render type and the highest vertex, when that
 * player is drawn with the rig instead of the vanilla model. draw collects the counts, and rig
 * wraps draw with the checks that the vanilla hair and the armor carry over onto the rig. The test
 * records a vanilla draw with Bob's appearance and armor applied, then runs each interaction
 * between a start and a stop, and ends with Bob downed.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.AnimationCategory;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.client.AvatarRenderer;
import pro.lordara.lovsplayer.client.InteractionClient;
import standin.ClientHost;

class C14RigRenderTest {
    @TempDir
    Path run;
    private ClientHost client;

    @AfterEach
    void close() {
        client.stop();
    }

    /** What one player's render emitted: vertices per render type name, and the highest vertex (blocks above the feet). */
    record Drawn(Map<String, Integer> counts, float top) {
        /**
         * Render types that drew nothing count as zero rather than failing the lookup.
         */
        int of(String type) {
            return counts.getOrDefault(type, 0);
        }

        /**
         * Sum over every render type, so it can be compared with the host's vertex count for a
         * whole frame.
         */
        int total() {
            return counts.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    /** The player through the host's entity render dispatcher (its PlayerRenderer and RenderPlayerEvent). */
    static Drawn draw(ClientHost client, AbstractClientPlayer p) {
        Map<String, Integer> counts = new TreeMap<>();
        // A one-element array so the anonymous consumer can raise the maximum; a render with no
        // vertices reports negative infinity as its top.
        float[] top = {Float.NEGATIVE_INFINITY};
        // Each buffer request returns a fresh counter bound to the requested render type; only
        // vertex positions are overridden, every other attribute call goes to the Counter base.
        MultiBufferSource source = type -> new MultiBufferSource.Counter() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // Tallied under the render type's name, so layers sharing a type merge into one
                // count.
                counts.merge(type.name, 1, Integer::sum);
                // The pose stack starts fresh and the entity is placed at 0,0,0, so y is the
                // height above the feet.
                top[0] = Math.max(top[0], y);
                return this;
            }
        };
        // Drawn at the origin with zero partial tick, the player's own yaw and full brightness.
        client.mc.getEntityRenderDispatcher().render(p, 0, 0, 0, p.getYRot(), 0, new PoseStack(), source,
                LightTexture.FULL_BRIGHT);
        return new Drawn(counts, top[0]);
    }

    /** The local player invites (op 0) with this action and bob accepts (op 1). */
    static void start(ClientHost client, ServerPlayer bob, int action) {
        Hosts.invite(client, bob, action);
        // Five ticks let the accepted session reach the client before anything is drawn.
        client.tick(5);
    }

    static void stop(ClientHost client) {
        client.host.sendCommand(client.serverPlayer,
                new Network.Command(Network.STOP, InteractionClient.local().id, 0, 0, 0, 0));
        // A hundred ticks so the session has ended on the client before the next step starts
        // another.
        client.tick(100);
    }

    /** Bob drawn with the rig, with the same hair as the vanilla layer gave and his armor on the rig. */
    static Drawn rig(ClientHost client, AbstractClientPlayer bob, int hair) {
        // Draws first, then requires the rig, the same hair count as the vanilla draw, and some
        // armor vertices.
        Drawn d = draw(client, bob);
        assertTrue(AvatarRenderer.usesRig(bob));
        assertEquals(hair, d.of("entity_cutout"), "hair on the rig");
        assertTrue(d.of("armor_cutout_no_cull") > 0, "armor on the rig");
        return d;
    }

    @Test
    void touchedWalkingSceneAndDownedPlayersDrawnWithTheRig() {
        client = Hosts.client(run, "Alice");
        AbstractClientPlayer bobClient = client.joinRemote("Bob");
        ServerPlayer alice = client.serverPlayer, bob = client.serverOf(bobClient);
        // A 9 by 9 stone floor, x and z from -4 to 4, just below both players.
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++)
                client.host.server.overworld().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        alice.moveTo(0.5, 0, 0.5, 0, 0);
        // Bob a block south of Alice at yaw 180, so he faces her.
        bob.moveTo(0.5, 0, 1.5, 180, 0);
        alice.setOnGround(true);
        bob.setOnGround(true);
        // Mask 0x7F sets all seven model part bits, so every skin layer is shown.
        bobClient.setModelCustomisation(0x7F);
        client.tick();
        client.frame(0);

        // drawn the vanilla way: the breast and hair layers follow Bob's appearance (AppearanceChange)
        Drawn plain = draw(client, bobClient);
        client.host.sendCommand(bob, new Network.AppearanceChange(Clip.JSON.toJson(new Appearance.Settings(
                Appearance.selected(true), 0, new HairSettings(true, 2F, 0F, 8F, 4, 0.8F)))));
        bob.setItemSlot(EquipmentSlot.HEAD, new ItemStack("minecraft:iron_helmet", 1));
        bob.setItemSlot(EquipmentSlot.CHEST, new ItemStack("minecraft:iron_chestplate", 1));
        // One tick carries the appearance and the armor set on the server player to Bob's client
        // copy.
        client.tick();
        Drawn dressed = draw(client, bobClient);
        assertFalse(AvatarRenderer.usesRig(bobClient));
        assertTrue(dressed.of("entity_translucent") > plain.of("entity_translucent"), "breast layer");
        // The vanilla hair count that every rig draw below must reproduce.
        int hair = dressed.of("entity_cutout");
        assertTrue(hair > 0, "hair layer");

        // touched (action 4), walking hand in hand (5), carried (6) and in a scene
        start(client, bob, 4);
        rig(client, bobClient, hair);
        stop(client);
        start(client, bob, 5);
        Drawn walking = rig(client, bobClient, hair);
        client.frame(0);
        // lastVertices counts the whole frame; while walking hand in hand, the frame holds more
        // than Bob's own draw, and the extra is the local held arm.
        assertTrue(client.lastVertices > walking.total(), "the held arm in first person");
        stop(client);
        client.frame(0);
        // After stop the frame's vertices equal Bob's draw exactly, so no first-person hand is
        // left.
        assertEquals(draw(client, bobClient).total(), client.lastVertices, "no hand once the walk ended");
        start(client, bob, 6);
        rig(client, bobClient, hair);
        stop(client);
        // The first paired entry in the catalogue supplies the action that is invited.
        start(client, bob, AnimationCatalog.entries().stream().filter(e -> e.category() == AnimationCategory.PAIRED)
                .findFirst().orElseThrow().action());
        Drawn scene = rig(client, bobClient, hair);
        // With the feet at 0, a top above 1.8 blocks means the rig stands upright.
        assertTrue(scene.top() > 1.8, "standing");
        stop(client);

        // killed by Alice: held down, drawn lying in the downed pose
        bob.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, alice), 100);
        client.tick(5);
        // A top below 0.8 blocks means the rig is lying down.
        assertTrue(rig(client, bobClient, hair).top() < 0.8, "lying");
    }
}
