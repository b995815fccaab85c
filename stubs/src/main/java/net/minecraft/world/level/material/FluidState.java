// Stand-in for the game's FluidState: the fluid in a block (all fluids here are full sources).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** True when the fluid's id equals the tag's id (minecraft:water holds water, minecraft:lava holds lava). */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().equals(type.id());
    }

    @Override public String toString() { return "FluidState[" + type + "]"; }
}
