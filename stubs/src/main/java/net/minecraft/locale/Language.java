// Stand-in for Minecraft's Language: only what lovsplayer calls.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The active translation table; empty until the host injects one (e.g. from a lang JSON). */
public class Language {
    private static volatile Language instance = new Language(new HashMap<>());
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
}
