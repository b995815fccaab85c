// Stand-in for the game's LevelAccessor: the level type block events hand out.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean isClientSide();

    long getGameTime();
}
