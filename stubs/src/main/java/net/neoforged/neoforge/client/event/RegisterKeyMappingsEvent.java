// Stand-in for NeoForge's RegisterKeyMappingsEvent: only what lovsplayer calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** The mod registers its key mappings here (a mapping already counts from its constructor). */
public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {}
}
