// Stand-in for Minecraft's Player: only what lovsplayer calls, over plain fields.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.8f).withEyeHeight(1.62f);
    private static final EntityDimensions SLEEPING_DIMENSIONS = EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(0.2f);
    private static final EntityDimensions CROUCHING_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.5f).withEyeHeight(1.27f);
    private static final EntityDimensions SMALL_DIMENSIONS = EntityDimensions.scalable(0.6f, 0.6f).withEyeHeight(0.4f);
    private static final EntityDimensions DYING_DIMENSIONS = EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(1.62f);

    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    /** The open menu; the inventory menu when no container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private Pose forcedPose;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int modelCustomisation;
    protected int sleepCounter;
    /** What the player was shown: chat lines and action-bar lines, in order. */
    public final List<Component> actionBarMessages = new ArrayList<>();

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        refreshDimensions();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0f);
        setYHeadRot(yRot);
    }

    @Override
    public void tick() {
        super.tick();
        if (forcedPose != null && getPose() != forcedPose) setPose(forcedPose);
        // Daytime never ends sleep here, whereas Minecraft's tick wakes a sleeping player when the
        // level is day.
        if (isSleeping()) { if (sleepCounter < 100) sleepCounter++; } else if (sleepCounter > 0 && ++sleepCounter >= 110) sleepCounter = 0;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Abilities getAbilities() { return abilities; }
    public abstract boolean isSpectator();
    public abstract boolean isCreative();
    /** The block reach attribute: its base 4.5, and creative's +0.5. */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions d = switch (pose) {
            case SLEEPING -> SLEEPING_DIMENSIONS;
            case CROUCHING -> CROUCHING_DIMENSIONS;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> SMALL_DIMENSIONS;
            case DYING -> DYING_DIMENSIONS;
            default -> STANDING_DIMENSIONS;
        };
        return d.scale(getScale());
    }

    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { forcedPose = pose; }

    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    public boolean isModelPartShown(PlayerModelPart part) { return (modelCustomisation & part.getMask()) == part.getMask(); }
    /** The shown-model-parts mask (the client's skin customisation bits). */
    public void setModelCustomisation(int mask) { modelCustomisation = mask; }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) actionBarMessages.add(message);
    }

    public void closeContainer() { containerMenu = inventoryMenu; }
    public void resetStat(Stat<?> stat) {}

    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }
}
