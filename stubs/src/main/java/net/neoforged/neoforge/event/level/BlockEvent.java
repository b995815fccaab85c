// Stand-in for the loader's block change events (game bus).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    protected BlockEvent(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** An entity placed a block. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        public EntityPlaceEvent(Level level, BlockPos pos) {
            super(level, pos);
        }
    }

    /** An entity placed several blocks at once (e.g. a bed or a door); listeners of EntityPlaceEvent get it too. */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> replacedBlockSnapshots;

        public EntityMultiPlaceEvent(Level level, BlockPos pos, List<BlockSnapshot> replacedBlockSnapshots) {
            super(level, pos);
            this.replacedBlockSnapshots = List.copyOf(replacedBlockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return replacedBlockSnapshots;
        }
    }

    /** A fluid flowing from liquidPos changed the block at pos. */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private final BlockPos liquidPos;

        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockPos liquidPos) {
            super(level, pos);
            this.liquidPos = liquidPos;
        }

        public BlockPos getLiquidPos() {
            return liquidPos;
        }
    }

    /** A tool modifies a block (e.g. a hoe tilling); simulated when the game only asks what would happen. */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final boolean simulated;

        public BlockToolModificationEvent(Level level, BlockPos pos, boolean simulated) {
            super(level, pos);
            this.simulated = simulated;
        }

        public boolean isSimulated() {
            return simulated;
        }
    }
}
