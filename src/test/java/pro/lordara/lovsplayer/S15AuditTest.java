/*
 * Checks the HelpAudit management bean on the platform MBeanServer, which a dedicated server
 * registers and an integrated one does not. The bean reports a protocol version, a Catalog of help
 * fingerprints and names, and the BusyPlayers who are downed or helping. It also notifies with the
 * helper's UUID when help starts, and it lists pending audit records until they are acknowledged.
 * A help scene cut off by a server stop leaves a server_stopped record in the outbox folder, where
 * AuditEndpoint can still read it after the bean is gone.
 */
package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import pro.lordara.lovsaudit.AuditEndpoint;
import pro.lordara.lovsaudit.AuditRecord;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.HelpAnimations;
import standin.ClientHost;
import standin.Host;

class S15AuditTest {
    /**
     * The platform server is JVM-wide, so the bean is looked up there rather than through a host.
     */
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    @TempDir
    Path run;

    private static ObjectName name() throws Exception {
        return new ObjectName("pro.lordara.lovsplayer:type=HelpAudit");
    }

    /**
     * Invokes pending with a limit of 10; JMX needs the int signature to match the operation.
     */
    private static String[] pending() throws Exception {
        return (String[]) JMX.invoke(name(), "pending", new Object[]{10}, new String[]{"int"});
    }

    /** Bob kills Alice, then helps her up with his favourite until the help scene ends. */
    private static void killAndHelp(Host host, ServerPlayer bob, ServerPlayer alice) {
        // The help request goes out one tick after the hit, and the loop then waits up to 4000
        // ticks for the downed state to end.
        alice.hurt(alice.damageSources().playerAttack(bob), 100F);
        assertTrue(DownedServer.active(alice.getUUID()));
        host.tick();
        Hosts.command(host, bob, Network.DOWNED, alice.getId(), 0);
        assertTrue(InteractionServer.session(alice.getUUID()) != null);
        for (int i = 0; i < 4000 && DownedServer.active(alice.getUUID()); i++) host.tick();
        assertFalse(DownedServer.active(alice.getUUID()));
    }

    @Test
    void jmxClientSeesCatalogueBusyPlayersAndHelpRecords() throws Exception {
        Host host = Hosts.dedicated(run);
        assertTrue(JMX.isRegistered(name()));
        assertEquals(1, JMX.getAttribute(name(), "ProtocolVersion"));
        List<Notification> notes = new ArrayList<>();
        // Collects every notification the bean emits, with no filter and no handback.
        JMX.addNotificationListener(name(), (n, h) -> notes.add(n), null, null);
        ServerPlayer alice = host.logIn("Alice");
        ServerPlayer bob = host.logIn("Bob");
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) host.server.overworld().setBlockAndUpdate(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState());
        alice.moveTo(0, 0, 0, 0F, 0F);
        bob.moveTo(1.5, 0, 0, 90F, 0F);
        AnimationBundle help = HelpAnimations.first();
        // Bob stores the help favourite first, so his help requests are accepted.
        Hosts.command(host, bob, Network.HELP_FAVORITE, AnimationCatalog.generation(), help.action());

        // Before any heartbeat, a whole help cycle leaves the Catalog empty, no pending records
        // and no notifications.
        killAndHelp(host, bob, alice);
        assertArrayEquals(new String[0], (String[]) JMX.getAttribute(name(), "Catalog"));
        assertArrayEquals(new String[0], pending());
        assertTrue(notes.isEmpty());

        // A heartbeat followed by one tick fills the Catalog with the favourite as fingerprint, a
        // tab, then name, and nobody is busy.
        JMX.invoke(name(), "heartbeat", null, null);
        host.tick();
        assertArrayEquals(new String[]{help.fingerprint() + "\t" + help.name()}, (String[]) JMX.getAttribute(name(), "Catalog"));
        assertArrayEquals(new String[0], (String[]) JMX.getAttribute(name(), "BusyPlayers"));

        // One tick after the hit, downed Alice is the only busy player; Bob's help request sends
        // one notification whose user data is his UUID, and the next tick lists both players.
        alice.hurt(alice.damageSources().playerAttack(bob), 100F);
        host.tick();
        assertArrayEquals(new String[]{alice.getUUID().toString()}, (String[]) JMX.getAttribute(name(), "BusyPlayers"));
        host.tick(20);
        Hosts.command(host, bob, Network.DOWNED, alice.getId(), 0);
        assertEquals(1, notes.size());
        assertArrayEquals(new String[]{bob.getUUID().toString()}, (String[]) notes.get(0).getUserData());
        host.tick();
        assertEquals(2, ((String[]) JMX.getAttribute(name(), "BusyPlayers")).length);
        for (int i = 0; i < 4000 && DownedServer.active(alice.getUUID()); i++) host.tick();
        assertFalse(DownedServer.active(alice.getUUID()));

        // The finished scene leaves one CONTACT record with Bob first, Alice second, the
        // favourite's fingerprint and outcome finished; acknowledging its id empties the pending
        // list.
        String[] records = pending();
        assertEquals(1, records.length);
        AuditRecord record = AuditRecord.decode(records[0]);
        assertEquals(AuditRecord.Kind.CONTACT, record.kind());
        assertEquals(bob.getUUID(), record.first());
        assertEquals(alice.getUUID(), record.second());
        assertEquals(help.fingerprint(), record.fingerprint());
        assertEquals("finished", record.outcome());
        JMX.invoke(name(), "acknowledge", new Object[]{record.id().toString()}, new String[]{String.class.getName()});
        assertArrayEquals(new String[0], pending());

        // the server stops during a help scene: its record says server_stopped
        alice.hurt(alice.damageSources().playerAttack(bob), 100F);
        host.tick(20);
        Hosts.command(host, bob, Network.DOWNED, alice.getId(), 0);
        host.tick();
        host.stopServer();
        assertFalse(JMX.isRegistered(name()));
        String[] left = new AuditEndpoint(FMLPaths.CONFIGDIR.get().resolve("lovsplayer-audit/outbox")).pending(10);
        assertEquals("server_stopped", AuditRecord.decode(left[0]).outcome());
    }

    @Test
    void integratedServerRegistersNoEndpoint() throws Exception {
        // An integrated server started for the client registers no bean.
        ClientHost client = Hosts.client(run, "Alice");
        assertFalse(JMX.isRegistered(name()));
        client.stop();
    }
}
