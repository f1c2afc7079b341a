/*
 * A player's chosen downed help animation, kept in persistent NBT under KEY as a fingerprint and a
 * name. Values are validated on both read and write, invalid data becomes EMPTY, and resolve finds
 * the entry in the current catalog by fingerprint.
 */
package pro.lordara.lovsplayer;

import java.util.Collection;

import net.minecraft.nbt.CompoundTag;

import pro.lordara.lovsplayer.anim.AnimationBundle;
import pro.lordara.lovsplayer.anim.AnimationCategory;

public record HelpFavorite(String fingerprint, String name) {
    public static final String KEY = "lovsplayer_help_favorite";
    public static final HelpFavorite EMPTY = new HelpFavorite("", "");

    /**
     * Valid means exactly 64 lowercase hex characters, plus a non-blank name of at most 64
     * characters with no control characters and no section sign, the formatting-code prefix.
     */
    public boolean selected() {
        return fingerprint != null
                && fingerprint.matches("[a-f0-9]{64}")
                && name != null
                && !name.isBlank()
                && name.length() <= 64
                && name.codePoints().noneMatch(value -> Character.isISOControl(value) || value == '\u00A7');
    }

    public static HelpFavorite read(CompoundTag data) {
        var value = data.getCompound(KEY);
        var favorite = new HelpFavorite(value.getString("fingerprint"), value.getString("name"));
        // A missing or malformed tag gives values that fail selected(), so it reads as EMPTY.
        return favorite.selected() ? favorite : EMPTY;
    }

    public static boolean choose(CompoundTag data, AnimationBundle entry) {
        // Only valid DOWNED entries are stored. Otherwise data stays untouched and false is
        // returned.
        if (entry == null || entry.category() != AnimationCategory.DOWNED) return false;
        var value = new HelpFavorite(entry.fingerprint(), entry.name());
        if (!value.selected()) return false;

        var tag = new CompoundTag();
        tag.putString("fingerprint", value.fingerprint);
        tag.putString("name", value.name);
        data.put(KEY, tag);
        return true;
    }

    /**
     * Matching uses the fingerprint alone, so a renamed entry still resolves. Returns null when
     * invalid or no longer present.
     */
    public AnimationBundle resolve(Collection<AnimationBundle> entries) {
        if (!selected()) return null;
        return entries.stream()
                .filter(entry -> entry.category() == AnimationCategory.DOWNED
                        && entry.fingerprint().equals(fingerprint))
                .findFirst()
                .orElse(null);
    }

    public static void copy(CompoundTag from, CompoundTag to) {
        // Copies the compound, so the two tags do not share one nested object.
        if (from.contains(KEY)) to.put(KEY, from.getCompound(KEY).copy());
    }
}
