/*
 * Stores one RelationshipBook as overworld saved data under a single name, shared by all
 * dimensions; get creates it empty or loads it through the factory. save merges the book's tag
 * into the given one. Changes are written only after setDirty.
 */
package pro.lordara.lovsplayer.relationships;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class Relationships extends SavedData {
  private static final Factory<Relationships> FACTORY =
      new Factory<>(Relationships::new, Relationships::load, null);
  public RelationshipBook book = new RelationshipBook();

  public static Relationships get(MinecraftServer server) {
    return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "lovsplayer_relationships");
  }

  private static Relationships load(CompoundTag tag, HolderLookup.Provider lookup) {
    var d = new Relationships();
    d.book = RelationshipBook.load(tag);
    return d;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
    tag.merge(book.save());
    return tag;
  }

  /**
   * Exclusivity check used by RelationshipServer.unlocked.
   */
  public static boolean allowed(MinecraftServer server, UUID a, UUID b) {
    return get(server).book.allowed(a, b);
  }
}
