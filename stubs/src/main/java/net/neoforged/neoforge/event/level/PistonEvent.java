// Stand-in for the loader's piston events (game bus); pos is the piston, direction the way it pushes.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;

    protected PistonEvent(Level level, BlockPos pos, Direction direction) {
        super(level, pos);
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    public static class Post extends PistonEvent {
        public Post(Level level, BlockPos pos, Direction direction) {
            super(level, pos, direction);
        }
    }
}
