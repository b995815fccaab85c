// Stand-in for the game's ClipContext: a ray from one point to another, with what it may stop at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Fluid fluidMode() { return fluid; }

    /** Which block shape stops the ray; the stand-in uses the collision shape for all of them. */
    public enum Block { OUTLINE }

    /** Whether fluids stop the ray (the stand-in's fluids are all sources). */
    public enum Fluid {
        NONE;

        public boolean canPick(net.minecraft.world.level.material.FluidState state) {
            return this != NONE && !state.isEmpty();
        }
    }
}
