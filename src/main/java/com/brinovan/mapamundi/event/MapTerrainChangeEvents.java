/*
 * Forwards each block position touched by breaking, placing, crop growth, fluid placement, tool
 * edits, pistons and explosions to RealtimeMapUpdateManager.markColumn. New fluid sources and
 * bucket clicks instead register positions with FluidMapUpdateTracker for later watching. Most
 * handlers subscribe at LOWEST priority, while the piston and explosion handlers use the default
 * priority. Every path ignores levels that are not a ServerLevel.
 */
package com.brinovan.mapamundi.event;

import com.brinovan.mapamundi.map.FluidMapUpdateTracker;
import com.brinovan.mapamundi.map.RealtimeMapUpdateManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.level.block.CreateFluidSourceEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/**
 * Captura cambios de terreno y marca la columna completa afectada para que el mapa se actualice.
 */
@EventBusSubscriber(modid = "mapamundi")
public final class MapTerrainChangeEvents {
    /** Máximo de bloques marcados por explosión. */
    private static final int MAX_EXPLOSION_BLOCKS = 4096;

    private MapTerrainChangeEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBroken(final BreakBlockEvent event) {
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(final BlockEvent.EntityPlaceEvent event) {
        // EntityMultiPlaceEvent is a subtype of EntityPlaceEvent, so it also reaches this handler.
        // Returning here leaves it to onMultipleBlocksPlaced, which keeps the positions from being
        // marked twice.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) {
            return;
        }

        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMultipleBlocksPlaced(final BlockEvent.EntityMultiPlaceEvent event) {
        // Marks the position of every replaced snapshot. Entries that are not a BlockSnapshot are
        // skipped.
        for (final Object object : event.getReplacedBlockSnapshots()) {
            if (object instanceof final BlockSnapshot snapshot) {
                mark(event.getLevel(), snapshot.getPos());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCropGrown(final CropGrowEvent.Post event) {
        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluidPlacedBlock(final BlockEvent.FluidPlaceBlockEvent event) {
        // Both the block the fluid created and the fluid's own position are marked, because the
        // two can fall in different columns.
        mark(event.getLevel(), event.getPos());
        mark(event.getLevel(), event.getLiquidPos());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluidSourceCreated(final CreateFluidSourceEvent event) {
        // A new source is not marked directly. Its position is handed to the tracker with the
        // fluid type left unknown.
        if (event.getLevel() instanceof final ServerLevel level) {
            FluidMapUpdateTracker.watchUnknownFluid(level, event.getPos());
        }
    }

    /**
     * Never cancels the click, only watches positions. An empty bucket watches the clicked block
     * as water or lava according to its fluid and ignores other fluids. A filled water or lava
     * bucket watches both the clicked block and its neighbour on the clicked face. Any other item
     * is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBucketUsed(final PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }

        final ItemStack stack = event.getItemStack();
        final BlockPos clicked = event.getPos();

        if (stack.is(Items.BUCKET)) {
            final FluidState fluidState = level.getFluidState(clicked);

            if (fluidState.is(FluidTags.WATER)) {
                FluidMapUpdateTracker.watchWater(level, clicked);
            } else if (fluidState.is(FluidTags.LAVA)) {
                FluidMapUpdateTracker.watchLava(level, clicked);
            }

            return;
        }

        final boolean water = stack.is(Items.WATER_BUCKET);
        final boolean lava = stack.is(Items.LAVA_BUCKET);
        if (!water && !lava) {
            return;
        }

        final Direction face = event.getFace();
        // A null face falls back to the clicked block, and then the check below stops it from
        // being watched twice.
        final BlockPos adjacent = face == null ? clicked : clicked.relative(face);

        watchFluid(level, clicked, water);
        if (!adjacent.equals(clicked)) {
            watchFluid(level, adjacent, water);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToolModifiedBlock(final BlockEvent.BlockToolModificationEvent event) {
        // A simulated modification changes no block, so there is nothing to mark.
        if (event.isSimulated()) {
            return;
        }

        mark(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onPistonMoved(final PistonEvent.Post event) {
        final BlockPos origin = event.getPos();
        mark(event.getLevel(), origin);

        // Marks the origin plus 13 positions along the piston direction, 14 in all. For example, a
        // piston at X 0 facing east marks X 0 through X 13. Those 13 steps cover the head and the
        // game's 12-block push limit.
        for (int distance = 1; distance <= 13; distance++) {
            mark(event.getLevel(), origin.relative(event.getDirection(), distance));
        }
    }

    @SubscribeEvent
    public static void onExplosion(final ExplosionEvent.Detonate event) {
        // Only BlockPos entries count toward the cap. Once 4096 positions are marked, the rest of
        // the affected blocks are left unmarked.
        int processed = 0;

        for (final Object object : event.getAffectedBlocks()) {
            if (processed >= MAX_EXPLOSION_BLOCKS) {
                break;
            }

            if (object instanceof final BlockPos position) {
                mark(event.getLevel(), position);
                processed++;
            }
        }
    }

    /**
     * Picks the water or lava watcher from the bucket type found by onBucketUsed.
     */
    private static void watchFluid(final ServerLevel level, final BlockPos position, final boolean water) {
        if (water) {
            FluidMapUpdateTracker.watchWater(level, position);
        } else {
            FluidMapUpdateTracker.watchLava(level, position);
        }
    }

    /**
     * Takes Object because the events expose different level types. Anything that is not a
     * ServerLevel is ignored silently.
     */
    private static void mark(final Object levelAccessor, final BlockPos position) {
        if (levelAccessor instanceof final ServerLevel level) {
            RealtimeMapUpdateManager.markColumn(level, position);
        }
    }
}
