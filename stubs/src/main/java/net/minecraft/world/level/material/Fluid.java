// Stand-in for Minecraft's Fluid: only what lovsplayer and the host use.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    public Fluid(String name) { this.name = name; this.defaultState = new FluidState(this); }

    public FluidState defaultFluidState() { return defaultState; }
    @Override public String toString() { return name; }
}
