// Stand-in for Minecraft's Entity: only what lovsplayer calls, over plain fields.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    public boolean noPhysics;
    public boolean verticalCollision;
    private boolean noGravity, shiftKeyDown, sprinting, swimming, invisible;
    protected boolean wasTouchingWater;
    private Pose pose = Pose.STANDING;
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    public float fallDistance;
    /** Step height (the step_height attribute for living entities). */
    private float maxUpStep;
    private Entity vehicle;
    /** The entity type's size; getDimensions(pose) starts from it. */
    protected EntityDimensions baseDimensions = EntityDimensions.scalable(0.6f, 1.8f);
    private EntityDimensions dimensions = baseDimensions;

    protected Entity(Level level) { this.level = level; }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    public void tick() { tickCount++; xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot; }

    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Gives the class's simple name, where Minecraft gives the custom name or else the entity
     * type's name.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }
    public boolean hasPermissions(int level) { return false; }

    // position and movement
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }
    public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setOldPosAndRot() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot; }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0f);
        setXRot(Mth.clamp(xRot, -90.0f, 90.0f) % 360.0f);
        yRotO = getYRot(); xRotO = getXRot();
    }
    public void absMoveTo(double x, double y, double z) {
        double cx = Mth.clamp(x, -3.0E7, 3.0E7), cz = Mth.clamp(z, -3.0E7, 3.0E7);
        xo = cx; yo = y; zo = cz;
        setPos(cx, y, cz);
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
        setPos(x, y, z);
    }

    /** Moves by delta; unless noPhysics, each axis is cut short by the level's block collision boxes (y first). */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics || level == null) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> blocks = new ArrayList<>();
        for (var shape : level.getBlockCollisions(this, box.expandTowards(delta))) blocks.addAll(shape.toAabbs());
        // Axes are always resolved as y, then x, then z, with no step-up. Minecraft takes z before
        // x when |z| exceeds |x|, and it climbs ledges up to maxUpStep.
        double dy = delta.y, dx = delta.x, dz = delta.z;
        for (AABB b : blocks) dy = clampY(b, box, dy);
        box = box.move(0, dy, 0);
        for (AABB b : blocks) dx = clampX(b, box, dx);
        box = box.move(dx, 0, 0);
        for (AABB b : blocks) dz = clampZ(b, box, dz);
        verticalCollision = dy != delta.y;
        onGround = verticalCollision && delta.y < 0;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    private static double clampY(AABB b, AABB box, double d) {
        if (b.maxX <= box.minX || b.minX >= box.maxX || b.maxZ <= box.minZ || b.minZ >= box.maxZ) return d;
        if (d > 0 && b.minY >= box.maxY) return Math.min(d, b.minY - box.maxY);
        if (d < 0 && b.maxY <= box.minY) return Math.max(d, b.maxY - box.minY);
        return d;
    }
    private static double clampX(AABB b, AABB box, double d) {
        if (b.maxY <= box.minY || b.minY >= box.maxY || b.maxZ <= box.minZ || b.minZ >= box.maxZ) return d;
        if (d > 0 && b.minX >= box.maxX) return Math.min(d, b.minX - box.maxX);
        if (d < 0 && b.maxX <= box.minX) return Math.max(d, b.maxX - box.minX);
        return d;
    }
    private static double clampZ(AABB b, AABB box, double d) {
        if (b.maxY <= box.minY || b.minY >= box.maxY || b.maxX <= box.minX || b.minX >= box.maxX) return d;
        if (d > 0 && b.minZ >= box.maxZ) return Math.min(d, b.minZ - box.maxZ);
        if (d < 0 && b.maxZ <= box.minZ) return Math.max(d, b.maxZ - box.minZ);
        return d;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float maxUpStep() { return maxUpStep; }
    public void setMaxUpStep(float step) { maxUpStep = step; }
    /**
     * Returns a new DamageSources on each call; Minecraft hands back the level's shared one.
     */
    public DamageSources damageSources() { return new DamageSources(); }

    // rotation
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    /** The mouse turn: 0.15 degrees per unit, pitch clamped to ±90, the previous angles moved along. */
    public void turn(double yRot, double xRot) {
        // Minecraft's turn also tells a vehicle that its passenger turned; this stub does not.
        float dx = (float) xRot * 0.15f, dy = (float) yRot * 0.15f;
        setXRot(Mth.clamp(getXRot() + dx, -90.0f, 90.0f));
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0f, 90.0f);
        yRotO += dy;
    }
    public float getYHeadRot() { return 0.0f; }
    public void setYHeadRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1.0f ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0f ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0), g = -yRot * (float) (Math.PI / 180.0);
        float h = Mth.cos(g), i = Mth.sin(g), j = Mth.cos(f), k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    // size
    public EntityDimensions getDimensions(Pose pose) { return baseDimensions; }
    public void refreshDimensions() { dimensions = getDimensions(getPose()); bb = makeBoundingBox(); }
    protected AABB makeBoundingBox() { return getDimensions(getPose()).makeBoundingBox(position); }
    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + getEyeHeight(), Mth.lerp(partial, zo, getZ()));
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // pose and flags
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Reads only the water flag; Minecraft also counts being in a bubble column.
     */
    public boolean isInWaterOrBubble() { return wasTouchingWater; }
    public boolean isSpectator() { return false; }

    // life
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Keeps only the first reason; Minecraft also dismounts the entity and its passengers and
     * notifies the level's callback.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }

    /** NeoForge's per-entity persistent data. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** What a save keeps of the entity here: its UUID and its persistent data (as "NeoForgeData"). */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft's save also writes Pos, Motion, Rotation and other state, and its load reads
        // them back; this stub keeps none of it.
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }
    /** Reads what saveWithoutId wrote (the host uses it to bring a player back after logout or a restart). */
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
    }

    // riding
    public boolean isPassenger() { return vehicle != null; }
    public void stopRiding() {
        // Only clears the link; Minecraft also takes this entity off the vehicle's passenger list.
        vehicle = null;
    }
}
