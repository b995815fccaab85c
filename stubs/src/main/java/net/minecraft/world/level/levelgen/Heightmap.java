// Stand-in for the game's Heightmap: the kinds of column height the level reports.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** Any non-air block. */
        WORLD_SURFACE(state -> !state.isAir()),
        WORLD_SURFACE_WG(state -> !state.isAir()),
        /** Blocks with a collision shape; fluids and plants are passed over. */
        OCEAN_FLOOR(Types::solid),
        OCEAN_FLOOR_WG(Types::solid),
        /** Blocks with a collision shape, or fluids. */
        MOTION_BLOCKING(state -> solid(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> solid(state) || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }

        private static boolean solid(BlockState state) {
            return !state.isAir() && state.getBlock().hasCollision();
        }
    }
}
