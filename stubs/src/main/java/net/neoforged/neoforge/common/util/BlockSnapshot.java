// Stand-in for the loader's record of a block position in a level, as carried by multi-place events.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;

    public BlockSnapshot(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + pos + "]";
    }
}
