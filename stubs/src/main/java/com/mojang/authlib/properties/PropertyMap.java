// Stand-in for authlib's PropertyMap (a multimap of name to properties): only what lovsplayer calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) { return List.copyOf(map.getOrDefault(key, List.of())); }
    public boolean put(String key, Property value) { return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
    public Collection<Property> removeAll(String key) { List<Property> r = map.remove(key); return r == null ? List.of() : r; }
    public boolean containsKey(String key) { return map.containsKey(key); }
    public Collection<Property> values() { List<Property> all = new ArrayList<>(); map.values().forEach(all::addAll); return all; }
    public boolean isEmpty() { return map.isEmpty(); }
}
