// Stand-in for Minecraft's Options: only what lovsplayer calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Plain client options: the key mappings, the camera type and the GUI flags. */
public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public boolean hideGui;
    public CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);

    public CameraType getCameraType() { return cameraType; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
}
