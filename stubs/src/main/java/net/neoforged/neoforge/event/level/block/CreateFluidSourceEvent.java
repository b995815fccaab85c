// Stand-in for the loader's event posted when flowing fluid turns into a new source block (game bus).
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class CreateFluidSourceEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    public CreateFluidSourceEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }
}
