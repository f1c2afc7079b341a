// Stand-in for Minecraft's Camera: only what lovsplayer calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: placed at the entity's eye each frame (setup), turned by the angles ComputeCameraAngles leaves. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot, yRot;

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }

    /** At the entity's interpolated eye with its view angles; detached it backs off 4 blocks (mirror: looking back at it). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirror) setRotation(yRot + 180.0F, -xRot);
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    /** NeoForge's setter for the angles ComputeCameraAngles computed (the rotation follows them). */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f v = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + v.x, position.y + v.y, position.z + v.z));
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
    }
}
