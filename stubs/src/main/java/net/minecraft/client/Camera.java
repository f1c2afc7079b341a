// Stand-in for Minecraft's Camera: only what lovsplayer calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view: position and rotation the host sets each frame. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot, yRot;
    public boolean detached;

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public boolean isDetached() { return detached; }

    protected void setPosition(Vec3 position) { this.position = position; }

    /** Sets yaw/pitch in degrees; the rotation is the game's (-yaw about Y, then pitch about X, facing -Z turned to +Z). */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
    }

    /** The host's placement of the camera at the target's eye (what vanilla setup does first). */
    public void setup(Vec3 position, float yRot, float xRot, boolean detached) {
        this.detached = detached;
        setRotation(yRot, xRot);
        setPosition(position);
    }
}
