// Stand-in for Minecraft's DimensionDataStorage: saved data kept in memory by name, with a tag hook for a restart.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /** The last saved tag of each name (as its file on disk), read when a name is first asked for. */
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
            data = factory.deserializer().apply(stored.get(name).getCompound("data").copy(), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes each dirty entry and clears its dirty flag; the others keep their last saved tag. All as {name: {data: ...}}. */
    public CompoundTag save(CompoundTag into) {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("data", data.save(new CompoundTag(), registries));
            stored.put(name, wrapper);
            data.setDirty(false);
        });
        stored.forEach((name, tag) -> into.put(name, tag.copy()));
        return into;
    }

    /** Reads what save wrote, for a restarted server. */
    public void load(CompoundTag from) {
        for (String name : from.getAllKeys()) stored.put(name, from.getCompound(name).copy());
    }
}
