package pro.lordara.lovsplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.FeaturedAnimations;
import pro.lordara.lovsplayer.client.InteractionClient;
import pro.lordara.lovsplayer.client.Mp3AudioStream;
import standin.ClientHost;

class C13SceneCuesTest {
    @TempDir
    Path run;
    private ClientHost client;

    @AfterEach
    void close() {
        client.stop();
    }

    /** Ticks (a frame each) until the screen shows this text; false after the limit. */
    static boolean until(ClientHost client, String text, int limit) {
        for (int i = 0; i < limit; i++) {
            client.tick();
            client.frame(0);
            if (client.screenText().contains(text)) return true;
        }
        return false;
    }

    @Test
    void captionsAudioCueAndHudCards() throws Exception {
        client = Hosts.client(run, "Alice");
        ServerPlayer bob = Hosts.pair(client, "Bob");

        // Stargazing (featured 02): the invitation card, then the session card and its two text cues
        int stars = FeaturedAnimations.all().get(1).action();
        Hosts.command(client.host, client.serverPlayer, Network.REQUEST, bob.getId(), stars);
        client.tick();
        client.frame(0);
        assertEquals("Bob · lovsplayer.featured.1", client.screenText().getFirst(), "invitation card");
        Hosts.invite(client, bob, stars);
        client.tick();
        client.frame(0);
        assertTrue(client.screenText().contains("lovsplayer.featured.1"), "session card: " + client.screenText());
        assertTrue(until(client, "lovsplayer.caption.stars.invite", 80));
        assertTrue(until(client, "lovsplayer.caption.stars.compliment", 120));
        client.host.sendCommand(client.serverPlayer,
                new Network.Command(Network.STOP, InteractionClient.local().id, 0, 0, 0, 0));
        client.tick(100);

        // Hug (featured 01): its audio cue plays the bundled MP3, decoded by Mp3AudioStream, and stops with the cue
        Hosts.invite(client, bob, FeaturedAnimations.all().getFirst().action());
        var sounds = client.mc.getSoundManager();
        for (int i = 0; i < 80 && sounds.played.isEmpty(); i++) client.tick();
        assertEquals(1, sounds.played.size());
        var sound = sounds.played.getFirst();
        assertEquals("lovsplayer:media/9ef0b66a719110418f69bc5253ba8b5c1fc0c90135d63f460d64b0c8d8046c34.mp3",
                sound.getLocation().toString());
        AudioStream stream = sounds.streams.get(sound).join();
        assertInstanceOf(Mp3AudioStream.class, stream);
        assertTrue(stream.read(4096).hasRemaining(), "decoded samples");
        client.tick(25);
        assertTrue(sounds.stopped.contains(sound), "stopped after the cue's 20 ticks");
    }

    // A custom paired scene with a manual loop (ticks 20 to 30).
    static final String LOOP = """
            {"name":"T8 loop",
             "player":{"duration":40,"frames":[{"tick":0,"pose":{}},{"tick":40,"pose":{}}]},
             "npc":{"duration":40,"sceneLoopStart":20,"sceneLoopEnd":30,
                    "frames":[{"tick":0,"pose":{}},{"tick":40,"pose":{}}]}}
            """;

    @Test
    void staminaGaugeAndLoopLabels() throws Exception {
        Path folder = run.resolve("mods/lovsplayer/animations/paired");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("loop.json"), LOOP);
        // other names than the first test's, whose static throttles would hold these commands
        client = Hosts.client(run, "Carol");
        ServerPlayer dave = Hosts.pair(client, "Dave");
        Hosts.invite(client, dave, AnimationBundle.parse(LOOP, "loop").action());
        assertTrue(until(client, "lovsplayer.loop.repeat", 5), "intro: " + client.screenText());
        assertTrue(client.screenText().contains("0/12"));
        // held at the loop's end: the initiator is asked to click; op 9 repeats and counts
        assertTrue(until(client, "lovsplayer.loop.click", 80), "waiting: " + client.screenText());
        client.host.sendCommand(client.serverPlayer, new Network.Command(Network.REPEAT,
                InteractionClient.local().id, 0, InteractionClient.local().loop.pass, 0, 0));
        assertTrue(until(client, "lovsplayer.loop.repeat", 5));
        assertTrue(until(client, "1/12", 40), "counted: " + client.screenText());
    }
}
