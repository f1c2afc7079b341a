// Stand-in for Minecraft's DimensionDataStorage: saved data kept in memory by name, with a tag hook for a restart.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /** Tags loaded from a previous run, read by computeIfAbsent when a name is first asked for. */
    private final Map<String, CompoundTag> stored = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        data = factory.constructor().get();
        set(name, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && stored.containsKey(name)) {
            data = factory.deserializer().apply(stored.remove(name).getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry (and keeps the tags of entries never asked for) as {name: {data: ...}}; clears dirty. */
    public CompoundTag save(CompoundTag into) {
        stored.forEach((name, tag) -> into.put(name, tag.copy()));
        cache.forEach((name, data) -> {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("data", data.save(new CompoundTag(), registries));
            into.put(name, wrapper);
            data.setDirty(false);
        });
        return into;
    }

    /** Reads what save wrote, for a restarted server. */
    public void load(CompoundTag from) {
        for (String name : from.getAllKeys()) stored.put(name, from.getCompound(name).copy());
    }
}
