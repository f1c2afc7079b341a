// Stand-in for NeoForge's KeyModifier: only what lovsplayer calls.
package net.neoforged.neoforge.client.settings;

/** A modifier a key mapping needs held; valueFromString reads the name options.txt stores. */
public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

    public static KeyModifier valueFromString(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return NONE;
        }
    }
}
