// Stand-in for the game's Shapes: the empty shape, the full block and simple boxes.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = box(null);
    private static final VoxelShape BLOCK = box(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    private static VoxelShape box(AABB box) {
        return new VoxelShape() {
            @Override public AABB bounds() { return box; }
        };
    }
}
