// Stand-in for the game's VoxelShape: here just an optional box in block-local coordinates.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    /** The box in block-local coordinates, or null when the shape is empty. */
    public abstract AABB bounds();

    public boolean isEmpty() { return bounds() == null; }
}
