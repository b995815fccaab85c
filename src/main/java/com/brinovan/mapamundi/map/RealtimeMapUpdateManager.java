/*
 * Batches block-column changes into per-chunk dirty work and, on later server ticks, re-samples
 * those columns into stored map tiles, then pushes the changed tiles to players holding the map.
 * markColumn and markColumns record work only for map ids found in the hotbar or offhand of
 * players in that level, keyed per map, dimension, layer and chunk in a per-level
 * insertion-ordered queue. tick drains that queue under column, tile and time budgets, loading
 * tiles asynchronously when they are not cached, then saves and records each changed tile. Changed
 * tiles are encoded off-thread and sent from the server thread, grouped per map, dimension and
 * layer.
 */
package com.brinovan.mapamundi.map;

import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.CapturedMapTile;
import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataTransfer;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapTileKey;
import com.brinovan.mapamundi.map.v3.MapamundiV3StatsSavedData;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;
import com.brinovan.mapamundi.registry.ModItems;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RealtimeMapUpdateManager {
    /**
     * Delay added to the current game tick before marked work may run; because mark keeps the
     * maximum, each new mark to a tile pushes its start to at least two ticks later, so bursts of
     * edits are sampled together.
     */
    private static final int UPDATE_DELAY_TICKS = 2;
    /**
     * Work not finished within 20 * 30 = 600 game ticks of its latest mark is dropped unprocessed
     * by tick.
     */
    private static final int WORK_EXPIRATION_TICKS = 20 * 30;
    /**
     * Per-level, per-tick budgets follow: at most 32 columns, 4 tiles with sampled columns, and
     * 750,000 ns (0.75 ms) of wall time, checked before each tile and each column.
     */
    private static final int MAX_COLUMNS_PER_LEVEL_TICK = 32;
    private static final int MAX_TILES_PER_LEVEL_TICK = 4;
    private static final long MAX_UPDATE_NANOS_PER_LEVEL_TICK = 750_000L;
    /**
     * Cap on queued tiles per level; trimQueue evicts the oldest-inserted entries beyond it.
     */
    private static final int MAX_QUEUED_TILES_PER_LEVEL = 2048;
    /**
     * Weak keys let an unloaded level's queue be collected; tick also removes a level's entry once
     * its queue empties.
     */
    private static final Map<ServerLevel, LevelQueue> LEVEL_QUEUES = new WeakHashMap<>();

    private RealtimeMapUpdateManager() {
    }

    public static void markColumn(ServerLevel level, BlockPos pos) {
        markColumns(level, List.of(pos));
    }

    public static void markColumns(ServerLevel level, Iterable<BlockPos> positions) {
        // Nothing is queued when no player in this level holds a usable map, so edits in unwatched
        // levels cost only this scan.
        Set<Long> activeMapIds = findActiveMapIds(level);
        if (activeMapIds.isEmpty()) {
            return;
        }

        String dimensionId = level.dimension().identifier().toString();
        long currentTick = level.getGameTime();
        LevelQueue levelQueue = LEVEL_QUEUES.computeIfAbsent(level, ignored -> new LevelQueue());
        for (BlockPos pos : positions) {
            // Positions MapLayers.canCapture rejects are skipped; the rest get the layer
            // MapLayers.forServerPlayer gives for their Y.
            if (!MapLayers.canCapture(level, pos.getY())) {
                continue;
            }

            int layer = MapLayers.forServerPlayer(level, pos.getY());
            // Shift and floorMod split the position into chunk and in-chunk coordinates that agree
            // for negatives: x = -1 gives chunkX -1 and localX 15, x = 17 gives chunkX 1 and
            // localX 1.
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;
            int localX = Math.floorMod(pos.getX(), 16);
            int localZ = Math.floorMod(pos.getZ(), 16);

            // The same column is queued once per active map id, since each map keeps its own
            // tiles.
            for (long mapId : activeMapIds) {
                MapTileKey tileKey = new MapTileKey(mapId, dimensionId, layer, chunkX, chunkZ);
                DirtyTileWork tileWork = levelQueue.workByTile.computeIfAbsent(tileKey, ignored -> new DirtyTileWork());
                tileWork.mark(
                    localX,
                    localZ,
                    pos.getY(),
                    currentTick + UPDATE_DELAY_TICKS,
                    currentTick + WORK_EXPIRATION_TICKS
                );
            }
        }

        // Trimming runs after all positions are added, so a large batch can first grow the queue
        // past the cap.
        trimQueue(levelQueue);
    }

    public static void tick(ServerLevel level) {
        // The fluid tracker ticks even when this level has no queued work.
        FluidMapUpdateTracker.tick(level);

        LevelQueue levelQueue = LEVEL_QUEUES.get(level);
        if (levelQueue == null || levelQueue.workByTile.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        // Prevents running twice in one game tick, which would spend the budget twice;
        // lastProcessedTick starts at Long.MIN_VALUE so the first call proceeds.
        if (levelQueue.lastProcessedTick == gameTime) {
            return;
        }
        levelQueue.lastProcessedTick = gameTime;

        long tickStartedAt = System.nanoTime();
        int processedColumns = 0;
        int processedTiles = 0;
        List<CapturedMapTile> changedTiles = new ArrayList<>();
        Iterator<Map.Entry<MapTileKey, DirtyTileWork>> iterator = levelQueue.workByTile.entrySet().iterator();
        MapStorageManager storage = MapStorageManager.get(level.getServer());
        // One storage handle and one sampling context are shared by every column sampled in this
        // call.
        MapTerrainSampler.SamplingContext samplingContext = new MapTerrainSampler.SamplingContext();
        while (iterator.hasNext()
            && processedColumns < MAX_COLUMNS_PER_LEVEL_TICK
            && processedTiles < MAX_TILES_PER_LEVEL_TICK
            && System.nanoTime() - tickStartedAt < MAX_UPDATE_NANOS_PER_LEVEL_TICK) {
            Map.Entry<MapTileKey, DirtyTileWork> entry = iterator.next();
            MapTileKey tileKey = entry.getKey();
            DirtyTileWork tileWork = entry.getValue();

            // Expired work is discarded before the delay and chunk checks, even if columns are
            // still dirty.
            if (tileWork.expirationTick < gameTime) {
                iterator.remove();
                continue;
            }

            // Work that is still delayed or whose chunk is not loaded stays queued without
            // counting against the budgets.
            if (tileWork.notBeforeTick > gameTime || !level.hasChunk(tileKey.chunkX(), tileKey.chunkZ())) {
                continue;
            }

            // An uncached tile starts one asynchronous load kept on the work item; later ticks
            // poll it without blocking and skip the tile until it is done.
            MapChunkTile tile = storage.getCachedTileIfPresent(tileKey);
            if (tile == null) {
                if (tileWork.pendingTileLoad == null) {
                    tileWork.pendingTileLoad = storage.loadTileAsync(tileKey);
                }

                if (!tileWork.pendingTileLoad.isDone()) {
                    continue;
                }

                // getNow throws if the load completed exceptionally; that is treated like a
                // missing tile, and the future is cleared either way so a failed load is not
                // polled again.
                try {
                    tile = tileWork.pendingTileLoad.getNow(null);
                } catch (RuntimeException ignored) {
                    tile = null;
                } finally {
                    tileWork.pendingTileLoad = null;
                }

                // If the load yielded nothing, the cache is checked again; only when both miss is
                // the work dropped.
                if (tile == null) {
                    tile = storage.getCachedTileIfPresent(tileKey);
                }
                if (tile == null) {
                    iterator.remove();
                    continue;
                }
            } else {
                // A cached tile makes any started load irrelevant, so it is forgotten.
                tileWork.pendingTileLoad = null;
            }

            // Explored count before any column in this batch is sampled; it goes into the
            // CapturedMapTile alongside the updated tile.
            int previousExploredCount = tile.getExploredCount();
            boolean changed = false;
            int processedInTile = 0;
            // The inner loop shares the column and time budgets with the outer one, so a tile may
            // be left partly done; its remaining bits stay set and a later tick resumes from the
            // lowest set index.
            while (!tileWork.dirtyColumns.isEmpty()
                && processedColumns < MAX_COLUMNS_PER_LEVEL_TICK
                && System.nanoTime() - tickStartedAt < MAX_UPDATE_NANOS_PER_LEVEL_TICK) {
                int localIndex = tileWork.dirtyColumns.nextSetBit(0);
                if (localIndex < 0) {
                    break;
                }

                tileWork.dirtyColumns.clear(localIndex);
                // The index is decoded with the low four bits as X and the rest as Z: index 83
                // gives localX 3 and localZ 5.
                int localX = localIndex & 15;
                int localZ = localIndex >>> 4;
                int blockX = (tileKey.chunkX() << 4) + localX;
                int blockZ = (tileKey.chunkZ() << 4) + localZ;
                // The Y recorded by the latest mark of this column is handed to the sampler as its
                // reference height.
                int referenceY = tileWork.referenceHeights[localIndex];
                MapTerrainSampler.PixelSample sample = MapTerrainSampler.sampleBlock(
                    level,
                    blockX,
                    blockZ,
                    referenceY,
                    samplingContext
                );

                // A sample without colour clears the pixel rather than leaving the old one;
                // changed becomes true if any column actually altered the tile.
                if (sample.hasColor()) {
                    changed |= tile.setSample(localX, localZ, sample.argbColor(), sample.surfaceHeight());
                } else {
                    changed |= tile.clearSample(localX, localZ);
                }

                processedColumns++;
                processedInTile++;
            }

            // Only a changed tile gets a new revision, an asynchronous save, a stats record and a
            // place in the broadcast; the CapturedMapTile holds tile.copy() instead of the live
            // tile, which later ticks keep editing.
            if (changed) {
                tile.bumpRevision();
                CapturedMapTile capturedTile = new CapturedMapTile(tileKey, tile.copy(), previousExploredCount, false);
                changedTiles.add(capturedTile);
                storage.saveTileAsync(tileKey, tile);
                MapamundiV3StatsSavedData.get(level).recordCapturedTile(capturedTile);
            }

            // Finished tiles leave the queue; partly done ones keep their place in insertion
            // order.
            if (tileWork.dirtyColumns.isEmpty()) {
                iterator.remove();
            }
            // A tile counts toward the tile budget only if at least one of its columns was sampled
            // in this call.
            if (processedInTile > 0) {
                processedTiles++;
            }
        }
        if (!changedTiles.isEmpty()) {
            sendChangedTilesAsync(level, changedTiles);
        }

        // Dropping the empty queue lets the next mark create a fresh one.
        if (levelQueue.workByTile.isEmpty()) {
            LEVEL_QUEUES.remove(level);
        }
    }

    /**
     * Encoding runs through the storage manager's future; the send is posted back with
     * server.execute so player lookups and packet sends happen on the server thread.
     */
    private static void sendChangedTilesAsync(ServerLevel level, List<CapturedMapTile> changedTiles) {
        MinecraftServer server = level.getServer();
        MapStorageManager.get(server).encodeTilesAsync(changedTiles).thenAccept(transfers -> server.execute(
            () -> sendTransfersToHolders(level, changedTiles, transfers)
        ));
    }

    /**
     * Transfers are paired with changedTiles by position, using only as many pairs as the shorter
     * list holds.
     */
    private static void sendTransfersToHolders(ServerLevel level, List<CapturedMapTile> changedTiles, List<MapDataTransfer> transfers) {
        if (changedTiles.isEmpty() || transfers.isEmpty()) {
            return;
        }

        // Insertion order keeps groups in the order their first tile appears; each group becomes
        // its own set of batch packets.
        Map<TransferGroupKey, List<MapDataTransfer>> transfersByGroup = new LinkedHashMap<>();
        int transferCount = Math.min(changedTiles.size(), transfers.size());
        for (int index = 0; index < transferCount; index++) {
            MapTileKey key = changedTiles.get(index).key();
            TransferGroupKey groupKey = new TransferGroupKey(key.mapId(), key.dimensionId(), key.layer());
            transfersByGroup.computeIfAbsent(groupKey, ignored -> new ArrayList<>()).add(transfers.get(index));
        }

        for (Map.Entry<TransferGroupKey, List<MapDataTransfer>> entry : transfersByGroup.entrySet()) {
            TransferGroupKey group = entry.getKey();
            List<MapDataBatchPacket> packets = MapDataBatchPacket.createBatches(
                MapDataMode.CHUNK_TILE,
                group.mapId(),
                group.dimensionId(),
                group.layer(),
                entry.getValue()
            );

            // A player receives a group only when in the same level, standing at a Y that maps to
            // the group's layer, and holding that map in hotbar or offhand with its dimension
            // rules allowing use here.
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                if (player.level() != level
                    || MapLayers.forServerPlayer(level, player.blockPosition().getY()) != group.layer()
                    || !hasAccessibleMap(player, group.mapId())) {
                    continue;
                }

                for (MapDataBatchPacket packet : packets) {
                    ModNetwork.sendToPlayer(player, packet);
                }
            }
        }
    }

    /**
     * Collects the distinct map ids held by players currently in this level; the set merges ids
     * held by several players.
     */
    private static Set<Long> findActiveMapIds(ServerLevel level) {
        Set<Long> result = new HashSet<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level) {
                continue;
            }

            collectMapIds(player, level, result);
        }
        return result;
    }

    private static void collectMapIds(ServerPlayer player, ServerLevel level, Set<Long> target) {
        // Only hotbar slots 0 to 8 and the offhand are scanned; maps elsewhere in the inventory do
        // not make a map active.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            addMapId(stack, level, target);
        }
        addMapId(player.getOffhandItem(), level, target);
    }

    private static void addMapId(ItemStack stack, ServerLevel level, Set<Long> target) {
        if (!stack.is(ModItems.WORLD_MAP.get())) {
            return;
        }
        if (!DimensionModuleRules.canUseServer(stack, level.dimension())) {
            return;
        }
        long mapId = WorldMapItem.getMapId(stack);
        // Ids of zero or below are ignored.
        if (mapId > 0L) {
            target.add(mapId);
        }
    }

    /**
     * Checks the same slots as collectMapIds, stopping at the first matching map.
     */
    private static boolean hasAccessibleMap(ServerPlayer player, long expectedMapId) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (matchesMap(stack, expectedMapId, player.level())) {
                return true;
            }
        }
        return matchesMap(player.getOffhandItem(), expectedMapId, player.level());
    }

    private static boolean matchesMap(ItemStack stack, long expectedMapId, ServerLevel level) {
        return stack.is(ModItems.WORLD_MAP.get())
            && WorldMapItem.getMapId(stack) == expectedMapId
            && DimensionModuleRules.canUseServer(stack, level.dimension());
    }

    /**
     * LinkedHashMap iteration starts at the oldest inserted key, so each pass evicts the tile
     * queued first; re-marking a tile through computeIfAbsent does not move it, so with 2049
     * entries the very first one queued is removed.
     */
    private static void trimQueue(LevelQueue queue) {
        while (queue.workByTile.size() > MAX_QUEUED_TILES_PER_LEVEL) {
            Iterator<MapTileKey> iterator = queue.workByTile.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private static final class LevelQueue {
        /**
         * Insertion order gives tick and trimQueue their first-queued-first order.
         */
        private final LinkedHashMap<MapTileKey, DirtyTileWork> workByTile = new LinkedHashMap<>();
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    private record TransferGroupKey(long mapId, String dimensionId, int layer) {
    }

    /**
     * Pending columns for one tile: a bit per pixel, the Y last marked for each, a start tick, an
     * expiry tick and at most one in-flight tile load.
     */
    private static final class DirtyTileWork {
        private final BitSet dirtyColumns = new BitSet(MapChunkTile.PIXEL_COUNT);
        private final short[] referenceHeights = new short[MapChunkTile.PIXEL_COUNT];
        private long notBeforeTick;
        private long expirationTick;
        private CompletableFuture<MapChunkTile> pendingTileLoad;

        private void mark(int localX, int localZ, int referenceY, long requestedTick, long requestedExpiration) {
            // Row-major index, Z times the side length plus X; the Y is narrowed to short and
            // overwrites any earlier mark of this column.
            int localIndex = localZ * MapChunkTile.SIDE + localX;
            this.dirtyColumns.set(localIndex);
            this.referenceHeights[localIndex] = (short) referenceY;
            // Both ticks only move forward, so a later mark delays processing and extends the
            // deadline for the whole tile, never shortening either.
            this.notBeforeTick = Math.max(this.notBeforeTick, requestedTick);
            this.expirationTick = Math.max(this.expirationTick, requestedExpiration);
        }
    }
}
