// Stand-in for authlib's PropertyMap (a multimap of name to properties): only what lovsplayer calls.
package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) { return List.copyOf(map.getOrDefault(key, List.of())); }
}
