// Stand-in for Minecraft's KeyMapping: only what lovsplayer calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

/** A named binding: its key, held state and queued clicks; the host presses it through set/click. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private InputConstants.Key key;
    private KeyModifier modifier = KeyModifier.NONE;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** The host's key press or release for every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(held);
    }

    /** The host's click: one queued click for every mapping bound to the key whose modifier is held. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) if (m.modifierHeld()) m.clickCount++;
    }

    /** NONE always; otherwise the modifier's left or right key held on the window. */
    private boolean modifierHeld() {
        int left = switch (modifier) { case CONTROL -> 341; case SHIFT -> 340; case ALT -> 342; case NONE -> -1; };
        var window = Minecraft.getInstance().getWindow();
        return left < 0 || window.isKeyDown(left) || window.isKeyDown(left + 4);
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    public InputConstants.Key getKey() { return key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
