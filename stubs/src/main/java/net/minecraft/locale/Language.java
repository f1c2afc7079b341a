// Stand-in for Minecraft's Language: only what lovsplayer calls.
package net.minecraft.locale;

import java.util.Map;

/** The active translation table behind translatable components; empty until the host injects one. */
public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = Map.copyOf(entries); }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
