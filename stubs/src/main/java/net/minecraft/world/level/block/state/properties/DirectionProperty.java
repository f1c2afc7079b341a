// Stand-in for Minecraft's DirectionProperty: only what lovsplayer and the host use.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name) { super(name, Direction.class); }

    public static DirectionProperty create(String name) { return new DirectionProperty(name); }
}
