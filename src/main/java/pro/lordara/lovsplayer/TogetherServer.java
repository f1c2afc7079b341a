/*
 * Moves a follower player along with a leader on the server, either walking beside and behind them
 * or carried by them, and puts the follower back down when the pair ends. start checks that both
 * players are grounded, not flying and not in water, and returns a Run or null. tick is called
 * once per tick with that Run and the session state; it returns null to keep going, or "stopped"
 * or "too_far" to end the pair. stop undoes any forced crouch and, for a carry, teleports the
 * follower to a standing spot. The private helpers check loaded chunks, collisions and free space,
 * and are passed as lambdas to TogetherPath and CarryPlacement.
 */
package pro.lordara.lovsplayer;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.body.CarryLift;
import pro.lordara.lovsplayer.body.CarryPose;

final class TogetherServer {

    /**
     * Per-pair state. The final fields are captured once at start; previous, safe, heading and
     * crouching are updated by tick and crouch.
     */
    static final class Run {

        final ServerPlayer leader;
        final ServerPlayer follower;
        final boolean carry;
        final ResourceKey<Level> dimension;
        final TogetherPath path;
        /**
         * Forced pose the follower had before the pair began. crouch and stop restore it, and each
         * falls back to a default pose when it is null.
         */
        final Pose oldPose;

        /**
         * Leader position at the end of the last accepted tick, used to measure how far the leader
         * moved since then.
         */
        Vec3 previous;
        /**
         * Last spot near the leader where the follower could stand, refreshed while carrying. stop
         * falls back to it.
         */
        Vec3 safe;
        /**
         * Smoothed pair yaw. It turns toward the leader's yaw by at most 12 degrees per tick.
         */
        float heading;
        boolean crouching;

        Run(ServerPlayer leader, ServerPlayer follower, boolean carry) {
            this.leader = leader;
            this.follower = follower;
            this.carry = carry;
            dimension = follower.level().dimension();
            previous = leader.position();
            safe = follower.position();
            heading = leader.getYRot();
            path = new TogetherPath(leader.position());
            oldPose = follower.getForcedPose();
        }
    }

    /**
     * Returns null and leaves state untouched when any check fails. On success it seeds pairYaw
     * from the leader and sets side to 1. Action 6 selects carry mode.
     */
    static Run start(ServerPlayer leader, ServerPlayer follower, SessionState state) {
        if (!leader.onGround()
                || !follower.onGround()
                || leader.getAbilities().flying
                || follower.getAbilities().flying
                || leader.isInWaterOrBubble()
                || follower.isInWaterOrBubble()) {
            return null;
        }
        var run = new Run(leader, follower, state.action == 6);
        var goal = goal(leader.position(), run.heading, run.carry);
        // Only carry checks the goal area up front, because tick places a carried follower with
        // setPos instead of moving them through collisions.
        if (run.carry
                && !loaded(follower, follower.getDimensions(Pose.STANDING).makeBoundingBox(goal))) {
            return null;
        }
        state.pairYaw = run.heading;
        state.side = 1;
        return run;
    }

    /**
     * In walk mode the goal is 0.76 blocks from the leader along (-cos, -sin) of the heading. For
     * example, heading 0 gives leader + (-0.76, 0, 0), and heading 90 gives leader + (0, 0,
     * -0.76).
     */
    static Vec3 goal(Vec3 leader, float heading, boolean carry) {
        if (carry) {
            return leader.add(CarryPose.offset(heading, 0.9375f, 0));
        }
        double radians = Math.toRadians(heading);
        return leader.add(-Math.cos(radians) * 0.76, 0,
                -Math.sin(radians) * 0.76);
    }

    static String tick(Run r, SessionState s) {
        var a = r.leader;
        var b = r.follower;
        if (a.getAbilities().flying
                || b.getAbilities().flying
                || a.isInWaterOrBubble()
                || b.isInWaterOrBubble()) {
            return "stopped";
        }
        // travel is the leader's movement during this tick. It feeds both the break check and
        // pairSpeed below.
        var travel = a.position().subtract(r.previous);
        if (TogetherPath.interrupted(travel, a.distanceToSqr(b))) {
            return "too_far";
        }
        // previous only advances after the distance check has passed.
        r.previous = a.position();
        a.setSprinting(false);
        b.setSprinting(false);
        // Example: heading 0 with leader yaw 350 wraps to -10, so the heading becomes -10. With
        // leader yaw 90 the change is clamped to +12.
        r.heading +=
                Mth.clamp(
                        Mth.wrapDegrees(a.getYRot() - r.heading),
                        -12.0f,
                        12.0f);
        var goal = goal(a.position(), r.heading, r.carry);
        var before = b.position();
        if (r.carry) {
            // safe is kept from earlier ticks when no ground is found now.
            var safe = ground(a.position(), b);
            if (safe != null) {
                r.safe = safe;
            }
            // The carried position comes from the recipient's starting position and yaw, the
            // leader and the elapsed time, not from the follower's current position.
            var target =
                    CarryLift.position(
                            s.recipient().from(), s.recipient().fromYaw, a.position(), r.heading, s.elapsed);
            if (!loaded(b, b.getDimensions(Pose.STANDING).makeBoundingBox(target))) {
                return "too_far";
            }
            b.setPos(target.x, target.y, target.z);
            b.fallDistance = 0;
        } else {
            // crouch must run before walkRoute, which builds its boxes from the follower's current
            // pose.
            crouch(r);
            r.path.record(a.position());
            // TogetherPath may swap the direct goal for a point on the leader's recorded trail.
            // walkRoute tells it whether a straight walk is free.
            goal = r.path.target(before, a.position(), goal, (from, to) -> walkRoute(b, from, to));
            b.move(MoverType.SELF, TogetherPath.step(before, goal));
            // The small downward move keeps the walker on the ground after steps and slopes.
            // fallDistance is reset so these moves never add up to fall damage.
            b.move(MoverType.SELF, new Vec3(0, -0.15, 0));
            b.fallDistance = 0;
        }
        // Velocity is cleared so that nothing moves the follower beyond the position set here.
        b.setDeltaMovement(Vec3.ZERO);
        var yaw = r.carry
                ? CarryLift.heading(s.recipient().fromYaw, r.heading, s.elapsed)
                : r.heading;
        // Only a carry overrides the follower's own yaw. The head follows whatever yaw results,
        // and body rotation takes the pair yaw in both modes.
        if (r.carry) {
            b.setYRot(yaw);
        }
        b.setYHeadRot(b.getYRot());
        b.yBodyRot = yaw;
        s.pairYaw = r.heading;
        // pairDistance adds the follower's actual horizontal movement. pairSpeed eases 25% toward
        // leader speed times 6, capped at 1. For example, a leader step of 0.1 targets 0.6, so
        // from 0 it becomes 0.15.
        s.pairDistance += b.position().subtract(before).horizontalDistance();
        s.pairSpeed =
                Mth.lerp(
                        0.25f,
                        s.pairSpeed,
                        (float) Math.min(1, travel.horizontalDistance() * 6));
        // Mirrors the follower's final position and yaw into the session's recipient.
        var actor = s.recipient();
        actor.x = b.getX();
        actor.y = b.getY();
        actor.z = b.getZ();
        actor.yaw = yaw;
        return null;
    }

    /**
     * Accepts null. The pose is restored even for a dead follower or one in another dimension, but
     * no move is made for them.
     */
    static void stop(Run r) {
        if (r == null) {
            return;
        }
        var b = r.follower;
        if (r.crouching) {
            b.setForcedPose(r.oldPose);
            if (b.isAlive()) {
                // A null oldPose falls back to CROUCHING here but to STANDING in crouch.
                b.setPose(r.oldPose == null ? Pose.CROUCHING : r.oldPose);
            }
        }
        if (!b.isAlive() || !b.level().dimension().equals(r.dimension)) {
            return;
        }
        var target = b.position();
        if (r.carry) {
            // Order of tries: standing ground near the leader (same level only), then crouching
            // ground there, then the last safe spot, then any free box near the follower. If all
            // fail, the follower stays where they are.
            var above =
                    r.leader.level() == b.level() ? ground(r.leader.position(), b) : null;
            if (above == null && r.leader.level() == b.level()) {
                above = ground(r.leader.position(), b, Pose.CROUCHING);
                if (above != null) {
                    b.setPose(Pose.CROUCHING);
                }
            }
            if (above == null) {
                above = ground(r.safe, b);
            }
            if (above == null) {
                above =
                        CarryPlacement.free(
                                b.position(), b.getDimensions(Pose.STANDING), box -> clear(b, box));
            }
            if (above != null) {
                target = above;
            }
        }
        b.setDeltaMovement(Vec3.ZERO);
        b.fallDistance = 0;
        // A disconnected player has their position set directly instead of going through the
        // network teleport.
        if (b.hasDisconnected()) {
            b.setPos(target.x, target.y, target.z);
        } else {
            b.connection.teleport(target.x, target.y, target.z, b.getYRot(), b.getXRot());
        }
    }

    /**
     * Crouching is needed while the leader crouches or while a standing box at the follower's
     * position collides. The forced pose only changes when that need flips, not every tick.
     */
    private static void crouch(Run r) {
        var b = r.follower;
        var needed =
                r.leader.isCrouching()
                                || !walkClear(
                                        b,
                                        b.getDimensions(Pose.STANDING).makeBoundingBox(b.position()))
                        ;
        if (needed && !r.crouching) {
            b.setForcedPose(Pose.CROUCHING);
            b.setPose(Pose.CROUCHING);
            r.crouching = true;
        } else if (!needed && r.crouching) {
            b.setForcedPose(r.oldPose);
            b.setPose(r.oldPose == null ? Pose.STANDING : r.oldPose);
            r.crouching = false;
        }
    }

    private static boolean walkRoute(ServerPlayer b, Vec3 from, Vec3 to) {
        return TogetherPath.route(
                from, to, b.getDimensions(b.getPose()), b.maxUpStep(), box -> walkClear(b, box));
    }

    /**
     * The 1E-5 deflate keeps boxes that only touch a block face from counting as blocked.
     */
    private static boolean walkClear(ServerPlayer b, AABB box) {
        return loaded(b, box) && !b.level().getBlockCollisions(b, box.deflate(1E-5)).iterator().hasNext();
    }

    /**
     * True only inside build height and the world border, with chunks loaded under all four bottom
     * corners of the box.
     */
    private static boolean loaded(ServerPlayer b, AABB box) {
        var level = b.level();
        return box.minY >= level.getMinBuildHeight()
                && box.maxY <= level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(box)
                && level.hasChunkAt(BlockPos.containing(box.minX, box.minY, box.minZ))
                && level.hasChunkAt(BlockPos.containing(box.minX, box.minY, box.maxZ))
                && level.hasChunkAt(BlockPos.containing(box.maxX, box.minY, box.minZ))
                && level.hasChunkAt(BlockPos.containing(box.maxX, box.minY, box.maxZ));
    }

    /**
     * Stricter than walkClear. It also rejects entity collisions, any liquid, and the box of any
     * other living non-spectator player.
     */
    private static boolean clear(ServerPlayer b, AABB box) {
        return loaded(b, box)
                && b.level().noCollision(b, box)
                && !b.level().containsAnyLiquid(box)
                && b.level()
                        .players()
                        .stream()
                        .noneMatch(
                                p ->
                                        p != b
                                                && p.isAlive()
                                                && !p.isSpectator()
                                                && p.getBoundingBox().intersects(box));
    }

    private static Vec3 ground(Vec3 near, ServerPlayer b) {
        return ground(near, b, Pose.STANDING);
    }

    /**
     * Gives CarryPlacement the block collision boxes around a candidate, plus clear as the final
     * acceptance test. The query is clamped to build height so loaded accepts boxes that stick
     * out. Boxes wholly outside build height, or in unloaded chunks, report no shapes.
     */
    private static Vec3 ground(Vec3 near, ServerPlayer b, Pose pose) {
        return CarryPlacement.ground(near, b.getDimensions(pose), box -> {
            var shapes =
                    new ArrayList<AABB>();
            if (box.maxY <= b.level().getMinBuildHeight()
                    || box.minY >= b.level().getMaxBuildHeight()) {
                return shapes;
            }
            var query =
                    new AABB(
                            box.minX,
                            Math.max(box.minY, b.level().getMinBuildHeight()),
                            box.minZ,
                            box.maxX,
                            Math.min(box.maxY, b.level().getMaxBuildHeight()),
                            box.maxZ);
            if (loaded(b, query)) {
                for (var shape : b.level().getBlockCollisions(b, query)) {
                    shapes.addAll(shape.toAabbs());
                }
            }
            return shapes;
        }, box -> clear(b, box));
    }

    private TogetherServer() {
    }
}
