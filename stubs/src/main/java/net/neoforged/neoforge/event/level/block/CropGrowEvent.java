// Stand-in for the loader's crop growth events (game bus).
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class CropGrowEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    protected CropGrowEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** Posted after a crop grew. */
    public static class Post extends CropGrowEvent {
        public Post(Level level, BlockPos pos) {
            super(level, pos);
        }
    }
}
