/*
 * Keeps the map refreshed near a changed fluid by re-marking a diamond of columns around that spot
 * through RealtimeMapUpdateManager at several delays after the change. Watches are grouped per
 * level in a WeakHashMap and stored in insertion order. tick must be called for each level as game
 * time advances. Each call runs at most two due passes, discards finished watches and drops the
 * level entry once it is empty. Watching the same column and fluid kind again restarts that watch
 * rather than adding a second one.
 */
package com.brinovan.mapamundi.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class FluidMapUpdateTracker {
    private static final int WATER_RADIUS = 8;
    private static final int LAVA_RADIUS_OVERWORLD = 4;
    private static final int LAVA_RADIUS_NETHER = 8;

    /**
     * Offsets are in game ticks from a watch's start. For example, a water watch started at tick
     * 100 fires at 102, 107, 114, 124, 136 and 152.
     */
    private static final int[] WATER_PASS_DELAYS = { 2, 7, 14, 24, 36, 52 };
    private static final int[] LAVA_PASS_DELAYS = { 2, 12, 28, 52, 84, 124 };

    private static final int MAX_PASSES_PER_LEVEL_TICK = 2;
    private static final int MAX_ACTIVE_WATCHES_PER_LEVEL = 128;

    private static final Map<ServerLevel, LevelWatches> WATCHES = new WeakHashMap<>();

    private FluidMapUpdateTracker() {
    }

    public static void watchWater(ServerLevel level, BlockPos center) {
        addWatch(level, center, WATER_RADIUS, WATER_PASS_DELAYS, FluidKind.WATER);
    }

    public static void watchLava(ServerLevel level, BlockPos center) {
        // Only a level whose dimension path is "the_nether" gets the wider lava radius.
        int radius = level.dimension().identifier().getPath().equals("the_nether")
                ? LAVA_RADIUS_NETHER
                : LAVA_RADIUS_OVERWORLD;

        addWatch(level, center, radius, LAVA_PASS_DELAYS, FluidKind.LAVA);
    }

    public static void watchUnknownFluid(ServerLevel level, BlockPos center) {
        addWatch(level, center, WATER_RADIUS, WATER_PASS_DELAYS, FluidKind.UNKNOWN);
    }

    public static void tick(ServerLevel level) {
        LevelWatches levelWatches = WATCHES.get(level);

        if (levelWatches == null || levelWatches.byKey.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        int executedPasses = 0;

        var iterator = levelWatches.byKey.entrySet().iterator();

        // When the cap of two passes is reached, the remaining due watches wait for a later tick.
        // Watches that are not yet due are passed over without using the cap.
        while (iterator.hasNext() && executedPasses < MAX_PASSES_PER_LEVEL_TICK) {
            FluidWatch watch = iterator.next().getValue();

            if (watch.nextPassIndex >= watch.passDelays.length) {
                iterator.remove();
                continue;
            }

            long scheduledTick = watch.startTick + watch.passDelays[watch.nextPassIndex];

            if (gameTime < scheduledTick) {
                continue;
            }

            RealtimeMapUpdateManager.markColumns(level, createDiamondColumns(watch.center, watch.radius));

            watch.nextPassIndex++;
            executedPasses++;

            if (watch.nextPassIndex >= watch.passDelays.length) {
                iterator.remove();
            }
        }

        if (levelWatches.byKey.isEmpty()) {
            WATCHES.remove(level);
        }
    }

    private static void addWatch(
            ServerLevel level,
            BlockPos center,
            int radius,
            int[] passDelays,
            FluidKind kind
    ) {
        LevelWatches levelWatches = WATCHES.computeIfAbsent(
                level,
                ignored -> new LevelWatches()
        );

        long key = packWatchKey(center.getX(), center.getZ(), kind);
        FluidWatch existing = levelWatches.byKey.get(key);

        // Re-watching keeps the larger radius and restarts the schedule from pass 0. The pass
        // delays and the watch's place in the eviction order stay unchanged.
        if (existing != null) {
            existing.center = center.immutable();
            existing.radius = Math.max(existing.radius, radius);
            existing.startTick = level.getGameTime();
            existing.nextPassIndex = 0;
            return;
        }

        levelWatches.byKey.put(
                key,
                new FluidWatch(center.immutable(), radius, passDelays, level.getGameTime())
        );

        // Only a new watch can raise the count, so trimming is needed only here.
        trim(levelWatches);
    }

    private static List<BlockPos> createDiamondColumns(BlockPos center, int radius) {
        // Covers every column within Manhattan distance radius on the centre's Y. That is 2r²+2r+1
        // positions, for example 145 when r is 8, so the capacity hint is slightly low.
        List<BlockPos> result = new ArrayList<>(1 + (radius * radius * 2));

        int centerX = center.getX();
        int centerY = center.getY();
        int centerZ = center.getZ();

        for (int offsetZ = -radius; offsetZ <= radius; offsetZ++) {
            int remaining = radius - Math.abs(offsetZ);

            for (int offsetX = -remaining; offsetX <= remaining; offsetX++) {
                result.add(new BlockPos(centerX + offsetX, centerY, centerZ + offsetZ));
            }
        }

        return result;
    }

    /**
     * Evicts the oldest inserted watches first until at most 128 remain, which can drop the watch
     * that was just added only if the cap is zero.
     */
    private static void trim(LevelWatches levelWatches) {
        while (levelWatches.byKey.size() > MAX_ACTIVE_WATCHES_PER_LEVEL) {
            var iterator = levelWatches.byKey.keySet().iterator();

            if (!iterator.hasNext()) {
                return;
            }

            iterator.next();
            iterator.remove();
        }
    }

    private static long packWatchKey(int blockX, int blockZ, FluidKind kind) {
        long horizontal = ((long) blockZ << 32) | (blockX & 0xFFFF_FFFFL);
        // Mixing in the kind lets water and lava watches on the same column stay separate. WATER's
        // ordinal is 0, so its key is the plain packed column.
        return horizontal ^ (kind.ordinal() * 0x9E3779B97F4A7C15L);
    }

    private enum FluidKind {
        WATER,
        LAVA,
        UNKNOWN
    }

    private static final class LevelWatches {
        private final LinkedHashMap<Long, FluidWatch> byKey = new LinkedHashMap<>();
    }

    private static final class FluidWatch {
        private BlockPos center;
        private int radius;
        /**
         * Holds one of the shared static delay arrays, which this class only reads.
         */
        private final int[] passDelays;
        private long startTick;
        /**
         * Counts the passes already run. The watch is finished once this reaches
         * passDelays.length.
         */
        private int nextPassIndex;

        private FluidWatch(BlockPos center, int radius, int[] passDelays, long startTick) {
            this.center = center;
            this.radius = radius;
            this.passDelays = passDelays;
            this.startTick = startTick;
        }
    }
}
