// Stand-in for Minecraft's WeighedSoundEvents: only what lovsplayer calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A sound event's sounds; getSound picks one by weight. */
public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    /**
     * Location and subtitle are dropped here; Minecraft's class keeps the subtitle for
     * getSubtitle.
     */
    public WeighedSoundEvents(ResourceLocation location, String subtitle) {}

    public void addSound(Sound sound) { sounds.add(sound); }

    public Sound getSound(RandomSource random) {
        int total = 0;
        for (Sound s : sounds) total += s.getWeight();
        if (total <= 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound s : sounds) if ((pick -= s.getWeight()) < 0) return s;
        return SoundManager.EMPTY_SOUND;
    }
}
