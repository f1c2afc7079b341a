// Stand-in for Minecraft's LivingEntity: only what lovsplayer calls, over plain fields.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20.0f;
    private float scale = 1.0f;
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    public float attackAnim, oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int deathTime;
    private boolean fallFlying;
    protected boolean dead;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker();

    protected LivingEntity(Level level) {
        super(level);
        health = maxHealth;
        setMaxUpStep(0.6f);
    }

    @Override
    public void tick() {
        super.tick();
        yHeadRotO = yHeadRot; yBodyRotO = yBodyRot; oAttackAnim = attackAnim;
    }

    // health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0f, getMaxHealth()); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }
    /** Posts LivingHealEvent (cancelled: no healing), then raises health. */
    public void heal(float amount) {
        // A listener's changed amount is ignored and zero or negative amounts still reach
        // setHealth, whereas Minecraft heals by the event's amount and stops at zero or below.
        if (NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount)).isCanceled()) return;
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }
    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }

    /** Posts LivingIncomingDamageEvent (cancelled: no damage); then lowers health, records it, and dies at zero. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || dead || getHealth() <= 0.0f) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        // No armour, resistance or invulnerability ticks apply and a listener's changed amount is
        // ignored, unlike Minecraft.
        combatTracker.recordDamage(source, amount);
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts LivingDeathEvent (cancelled: the entity does not die), then marks it dead in the dying pose. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        // Only the flag and the pose change here; Minecraft also drops loot and credits the kill.
        dead = true;
        setPose(Pose.DYING);
    }

    public CombatTracker getCombatTracker() { return combatTracker; }
    /**
     * Empty here; Minecraft records the player as the last attacker.
     */
    public void setLastHurtByPlayer(Player player) {}

    // rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }

    // size
    public float getScale() { return scale; }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // arms, items
    public abstract HumanoidArm getMainArm();
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    /**
     * Does nothing here; Minecraft ends the item in use.
     */
    public void stopUsingItem() {}
    public float getAttackAnim(float partial) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0f) d += 1.0f;
        return oAttackAnim + d * partial;
    }

    // flags
    public boolean isFallFlying() { return fallFlying; }

    // sleeping
    public Optional<BlockPos> getSleepingPos() { return sleepingPos; }
    public void setSleepingPos(BlockPos pos) { sleepingPos = Optional.of(pos); }
    public void clearSleepingPos() { sleepingPos = Optional.empty(); }
    public boolean isSleeping() { return sleepingPos.isPresent(); }
    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    /** True when a ray from eye to eye meets no block of the level. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
}
