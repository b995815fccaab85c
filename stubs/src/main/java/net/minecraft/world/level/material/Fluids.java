// Stand-in for the game's Fluids: the empty fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Identifier.withDefaultNamespace("empty"));
    public static final Fluid WATER = new Fluid(Identifier.withDefaultNamespace("water"));
    public static final Fluid LAVA = new Fluid(Identifier.withDefaultNamespace("lava"));

    private Fluids() {}
}
