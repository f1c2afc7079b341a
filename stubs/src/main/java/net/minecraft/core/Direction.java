// Stand-in for Minecraft's Direction: only what lovsplayer calls.
package net.minecraft.core;

public enum Direction {
    DOWN(1, -1, "down", 0, -1, 0),
    UP(0, -1, "up", 0, 1, 0),
    NORTH(3, 2, "north", 0, 0, -1),
    SOUTH(2, 0, "south", 0, 0, 1),
    WEST(5, 1, "west", -1, 0, 0),
    EAST(4, 3, "east", 1, 0, 0);

    private final int oppositeIndex, data2d, stepX, stepY, stepZ;
    private final String name;

    Direction(int opposite, int data2d, String name, int x, int y, int z) {
        this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
        this.stepX = x; this.stepY = y; this.stepZ = z;
    }

    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    /** Yaw of a horizontal direction: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (float) ((data2d & 3) * 90); }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case EAST -> NORTH; case SOUTH -> EAST; case WEST -> SOUTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    @Override public String toString() { return name; }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }
}
