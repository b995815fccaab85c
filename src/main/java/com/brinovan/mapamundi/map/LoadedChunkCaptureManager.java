/*
 * Builds map tiles from chunks already loaded around each player, sampling a bounded number of
 * block columns on each call. tick finds or rebuilds a per-player session, checks the paper quota,
 * refreshes a square window of queued chunks, then advances the session's current job column by
 * column. It stops when a per-player column, chunk-check or time limit runs out, or when the
 * level-wide budget shared by every player in that level is spent. A job starts only after an
 * async load finds no stored tile for that chunk. While it runs, its tile key and any consumed
 * quota unit sit in shared static sets, which completion, abandonment, player removal or shutdown
 * clear. Finished tiles are saved asynchronously and returned to the caller.
 */
package com.brinovan.mapamundi.map;

import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.CapturedMapTile;
import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapTileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * All state lives in the static collections below, and none of them is synchronized.
 */
public final class LoadedChunkCaptureManager {
    private static final int MAX_CAPTURE_RADIUS_CHUNKS = 32;
    private static final int DEFAULT_RADIUS_CHUNKS = 10;
    private static final int PRIORITY_RADIUS_CHUNKS = 3;
    private static final int FORWARD_PRIORITY_RADIUS_CHUNKS = 8;
    private static final int IDLE_COLUMN_BUDGET = 64;
    private static final int MOVING_COLUMN_BUDGET = 128;
    private static final int FAST_COLUMN_BUDGET = 192;
    private static final int MAX_LEVEL_COLUMNS_PER_TICK = 256;
    private static final int MAX_CHUNK_CHECKS_PER_TICK = 96;
    private static final int MAX_PENDING_TILE_PROBES = 8;
    /**
     * 1.75 ms of sampling per player per call, measured from the start of the sampling loop.
     */
    private static final long MAX_PLAYER_CAPTURE_NANOS_PER_TICK = 1_750_000L;
    /**
     * 4 ms of sampling per level per game tick, summed over every player in that level.
     */
    private static final long MAX_LEVEL_CAPTURE_NANOS_PER_TICK = 4_000_000L;
    private static final int WINDOW_REFRESH_INTERVAL_TICKS = 40;
    /**
     * Compared with squared movement since the previous call, so 0.04 means 0.2 blocks and 0.64
     * below means 0.8 blocks.
     */
    private static final double MOVING_DISTANCE_SQUARED = 0.04D;
    private static final double FAST_DISTANCE_SQUARED = 0.64D;

    private static final Map<UUID, CaptureSession> SESSIONS = new HashMap<>();
    /**
     * Tile keys with a running job in any session, so two sessions never capture the same tile at
     * once.
     */
    private static final Set<MapTileKey> ACTIVE_TILE_RESERVATIONS = new java.util.HashSet<>();
    /**
     * Keys whose running job already consumed an exploration unit; while any exists for a map, the
     * out-of-paper warning is held back.
     */
    private static final Set<MapTileKey> ACTIVE_QUOTA_RESERVATIONS = new java.util.HashSet<>();
    /**
     * Weak keys let an unloaded level's budget be collected along with the level.
     */
    private static final Map<ServerLevel, LevelTickBudget> LEVEL_BUDGETS = new WeakHashMap<>();

    private LoadedChunkCaptureManager() {
    }

    /**
     * Returns the tiles finished during this call; radiusChunks is always the clamped view
     * distance, and supported is false only when the player's height cannot be captured.
     */
    public static CaptureResult tick(ServerPlayer player, ServerLevel level, long mapId) {
        int configuredRadiusChunks = getServerViewDistance(player);
        int playerY = player.blockPosition().getY();
        // An uncapturable height returns early and leaves any existing session and its reservation
        // untouched.
        if (!MapLayers.canCapture(level, playerY)) {
            return new CaptureResult(List.of(), configuredRadiusChunks, false);
        }
        String dimensionId = level.dimension().identifier().toString();
        int layer = MapLayers.forServerPlayer(level, playerY);
        int centerChunkX = player.blockPosition().getX() >> 4;
        int centerChunkZ = player.blockPosition().getZ() >> 4;
        CaptureSession session = SESSIONS.get(player.getUUID());
        // A change of map, dimension or layer makes the old session's queues meaningless, so its
        // reservation is released (refunding any quota) before a fresh session replaces it.
        if (session == null || session.mapId != mapId || !session.dimensionId.equals(dimensionId) || session.layer != layer) {
            if (session != null) {
                session.releaseCurrentReservation(level);
            }
            session = new CaptureSession(mapId, dimensionId, layer, player.getX(), player.getZ());
            SESSIONS.put(player.getUUID(), session);
        }

        boolean paperRequired = MapamundiServerConfig.requiresPaperForExploration();
        MapamundiSavedData metadata = MapamundiSavedData.get(level);
        // Runs before the quota check so a job started under the other paper setting is refunded
        // or charged first; false means charging failed and the job was dropped.
        if (!session.reconcilePaperRequirement(player, level, paperRequired)) {
            session.pauseForNoPaper(level);
            return new CaptureResult(List.of(), configuredRadiusChunks, true);
        }
        // Only checked with no job running, because a running job has already paid for its chunk
        // and may finish.
        if (paperRequired && !session.hasCurrentJob() && metadata.getRemainingExplorationChunks(mapId) <= 0L) {
            notifyOutOfPaperIfReady(player, metadata, mapId);
            session.pauseForNoPaper(level);
            return new CaptureResult(List.of(), configuredRadiusChunks, true);
        }

        Movement movement = session.updateMovement(player.getX(), player.getZ());
        int columnBudget = selectColumnBudget(player, movement.distanceSquared());
        session.refreshWindow(level, centerChunkX, centerChunkZ, configuredRadiusChunks, movement.directionX(), movement.directionZ());

        // beginTick resets the counters only on the first call of a new game time, so later
        // players in the same tick see what earlier ones used.
        LevelTickBudget levelBudget = LEVEL_BUDGETS.computeIfAbsent(level, ignored -> new LevelTickBudget());
        levelBudget.beginTick(level.getGameTime());
        MapStorageManager storage = MapStorageManager.get(level.getServer());
        long startedAt = System.nanoTime();
        int sampledColumns = 0;
        int checkedChunks = 0;
        List<CapturedMapTile> completedTiles = new ArrayList<>();

        // For example, an idle player gets 64 columns, so one 256-column chunk takes at least four
        // calls even with time to spare.
        while (sampledColumns < columnBudget
                && checkedChunks < MAX_CHUNK_CHECKS_PER_TICK
                && System.nanoTime() - startedAt < MAX_PLAYER_CAPTURE_NANOS_PER_TICK
                && levelBudget.canContinue()) {
            if (!session.hasCurrentJob()) {
                BeginJobResult begin = session.beginNextJob(player, level, storage, paperRequired);
                checkedChunks += begin.checkedChunks();
                // Not started means the queues are empty, probes are still loading, another
                // session holds the tile, or the quota ran out.
                if (!begin.started()) {
                    if (begin.paperExhausted()) {
                        session.pauseForNoPaper(level);
                    }
                    break;
                }
            }

            ChunkCaptureJob job = session.currentJob;
            // The chunk unloaded mid-job, so it is dropped with its quota refunded; continue lets
            // the loop pick another job without spending a column.
            if (!level.hasChunk(job.key.chunkX(), job.key.chunkZ())) {
                session.abandonCurrentJob(level);
                continue;
            }
            // Column index runs row by row over the 16x16 chunk: low 4 bits are X, the rest Z.
            int index = job.nextColumnIndex;
            // For example, index 37 gives localX 5 and localZ 2.
            int localX = index & 15;
            int localZ = index >>> 4;
            int worldX = (job.key.chunkX() << 4) + localX;
            int worldZ = (job.key.chunkZ() << 4) + localZ;
            long sampleStart = System.nanoTime();
            MapTerrainSampler.PixelSample sample = MapTerrainSampler.sampleBlock(level, worldX, worldZ, playerY, job.samplingContext);
            long elapsed = System.nanoTime() - sampleStart;
            // Every sampled column counts toward the level budget, including ones that yield no
            // color.
            levelBudget.recordColumn(elapsed);
            sampledColumns++;
            job.nextColumnIndex++;

            // Columns with no color leave that pixel of the tile as it was.
            if (sample.hasColor()) {
                job.tile.setSample(localX, localZ, sample.argbColor(), sample.surfaceHeight());
            }
            if (job.nextColumnIndex >= MapChunkTile.PIXEL_COUNT) {
                job.tile.bumpRevision();
                // Every job is built with a previous explored count of 0 and marked new, so these
                // two values are fixed for all results.
                CapturedMapTile captured = new CapturedMapTile(job.key, job.tile.copy(), job.previousExploredCount, job.newTile);
                completedTiles.add(captured);
                storage.saveTileAsync(job.key, job.tile);
                // Clears currentJob, so the next pass of the loop begins another job.
                session.completeCurrentJob(player, level);
            }
        }
        // Returned even when empty; supported is true here whatever the paper state.
        return new CaptureResult(List.copyOf(completedTiles), configuredRadiusChunks, true);
    }

    /**
     * Drops the player's session and refunds a reserved quota unit through the player's current
     * level.
     */
    public static void removePlayer(ServerPlayer player) {
        CaptureSession session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            session.releaseCurrentReservation(player.level());
        }
    }

    /**
     * The overworld is used for every refund here; all shared reservations and budgets are then
     * cleared.
     */
    public static void shutdown(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel metadataLevel = server.overworld();
        for (CaptureSession session : SESSIONS.values()) {
            session.releaseCurrentReservation(metadataLevel);
        }
        SESSIONS.clear();
        ACTIVE_TILE_RESERVATIONS.clear();
        ACTIVE_QUOTA_RESERVATIONS.clear();
        LEVEL_BUDGETS.clear();
    }

    private static void notifyOutOfPaper(ServerPlayer player) {
        player.sendOverlayMessage(Component.translatable("message.mapamundi.exploration.out_of_fuel", MapamundiServerConfig.fuelDisplayName()));
    }

    /**
     * Stays silent while any job for this map still holds a quota unit, and warns only when the
     * saved data reports the warning as armed.
     */
    private static void notifyOutOfPaperIfReady(ServerPlayer player, MapamundiSavedData metadata, long mapId) {
        if (hasActiveQuotaReservation(mapId)) {
            return;
        }
        if (metadata.markOutOfPaperWarningIfArmed(mapId)) {
            WorldMapItem.setFuelExhaustedForPlayerMaps(player, mapId, true);
            notifyOutOfPaper(player);
        }
    }

    /**
     * Linear scan, since reservations are keyed by tile rather than by map.
     */
    private static boolean hasActiveQuotaReservation(long mapId) {
        for (MapTileKey key : ACTIVE_QUOTA_RESERVATIONS) {
            if (key.mapId() == mapId) {
                return true;
            }
        }
        return false;
    }

    private static int selectColumnBudget(ServerPlayer player, double movementSquared) {
        // Gliding or riding always gets the fast budget, whatever the measured movement.
        if (player.isFallFlying() || player.isPassenger() || movementSquared >= FAST_DISTANCE_SQUARED) {
            return FAST_COLUMN_BUDGET;
        }
        if (movementSquared >= MOVING_DISTANCE_SQUARED) {
            return MOVING_COLUMN_BUDGET;
        }
        return IDLE_COLUMN_BUDGET;
    }

    private static int getServerViewDistance(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return DEFAULT_RADIUS_CHUNKS;
        }
        // Limits the radius to 2 through 32 chunks; the constant 10 is used only when the level
        // has no server.
        return Mth.clamp(server.getPlayerList().getViewDistance(), 2, MAX_CAPTURE_RADIUS_CHUNKS);
    }

    private static long packChunkKey(int chunkX, int chunkZ) {
        // Z goes in the high 32 bits and X in the low 32; the mask stops a negative X from filling
        // the high bits, so chunkX -1, chunkZ 2 packs to 0x00000002FFFFFFFF.
        return (((long) chunkZ) << 32) | (chunkX & 0xffffffffL);
    }

    private static int unpackChunkX(long packed) {
        // Narrowing keeps the low 32 bits, which restores a negative X.
        return (int) packed;
    }

    private static int unpackChunkZ(long packed) {
        // The arithmetic shift brings back Z with its sign.
        return (int) (packed >> 32);
    }

    public record CaptureResult(List<CapturedMapTile> completedTiles, int radiusChunks, boolean supported) {
    }

    private record Movement(double distanceSquared, double directionX, double directionZ) {
    }

    private record BeginJobResult(boolean started, int checkedChunks, boolean paperExhausted) {
    }

    /**
     * Shared by every player in a level; counters reset lazily when the game time changes, and the
     * minimum-value start forces a reset on first use.
     */
    private static final class LevelTickBudget {
        private long gameTime = Long.MIN_VALUE;
        private int columns;
        private long nanos;

        private void beginTick(long currentGameTime) {
            if (gameTime == currentGameTime) {
                return;
            }
            gameTime = currentGameTime;
            columns = 0;
            nanos = 0L;
        }

        private boolean canContinue() {
            return columns < MAX_LEVEL_COLUMNS_PER_TICK && nanos < MAX_LEVEL_CAPTURE_NANOS_PER_TICK;
        }

        private void recordColumn(long elapsedNanos) {
            columns++;
            // Clamped so a negative measured interval cannot lower the running total.
            nanos += Math.max(0L, elapsedNanos);
        }
    }

    /**
     * One chunk being sampled; nextColumnIndex runs 0 to the tile's pixel count, and quotaReserved
     * can change mid-job when the paper setting flips.
     */
    private static final class ChunkCaptureJob {
        private final MapTileKey key;
        private final MapChunkTile tile;
        private final int previousExploredCount;
        private final boolean newTile;
        private boolean quotaReserved;
        private final MapTerrainSampler.SamplingContext samplingContext = new MapTerrainSampler.SamplingContext();
        private int nextColumnIndex;

        private ChunkCaptureJob(MapTileKey key, MapChunkTile tile, int previousExploredCount, boolean newTile, boolean quotaReserved) {
            this.key = key;
            this.tile = tile;
            this.previousExploredCount = previousExploredCount;
            this.newTile = newTile;
            this.quotaReserved = quotaReserved;
        }
    }

    private record PendingTileLoad(long packedChunk, MapTileKey key, CompletableFuture<MapChunkTile> future) {
    }

    /**
     * Per-player state: three queues ordered forward, priority and background; queuedChunks
     * mirrors their contents, and pendingTileChunks mirrors pendingTileLoads, to skip duplicates.
     * completedChunks lists chunks already mapped inside the window.
     */
    private static final class CaptureSession {
        private final long mapId;
        private final String dimensionId;
        private final int layer;
        private final ArrayDeque<Long> forwardQueue = new ArrayDeque<>();
        private final ArrayDeque<Long> priorityQueue = new ArrayDeque<>();
        private final ArrayDeque<Long> backgroundQueue = new ArrayDeque<>();
        private final Set<Long> queuedChunks = new java.util.HashSet<>();
        private final Set<Long> completedChunks = new java.util.HashSet<>();
        private final ArrayDeque<PendingTileLoad> pendingTileLoads = new ArrayDeque<>();
        private final Set<Long> pendingTileChunks = new java.util.HashSet<>();
        /**
         * These starting values make the first refreshWindow see both a move and a radius change.
         */
        private int centerChunkX = Integer.MIN_VALUE;
        private int centerChunkZ = Integer.MIN_VALUE;
        private int radiusChunks = -1;
        private int ticksSinceRefresh;
        private double lastPlayerX;
        private double lastPlayerZ;
        private ChunkCaptureJob currentJob;

        private CaptureSession(long mapId, String dimensionId, int layer, double playerX, double playerZ) {
            this.mapId = mapId;
            this.dimensionId = dimensionId;
            this.layer = layer;
            this.lastPlayerX = playerX;
            this.lastPlayerZ = playerZ;
        }

        /**
         * Measures movement since the previous call and returns a unit direction, or zero
         * direction for under 0.001 blocks.
         */
        private Movement updateMovement(double playerX, double playerZ) {
            double dx = playerX - lastPlayerX;
            double dz = playerZ - lastPlayerZ;
            lastPlayerX = playerX;
            lastPlayerZ = playerZ;
            double distanceSquared = dx * dx + dz * dz;
            if (distanceSquared <= 0.000001D) {
                return new Movement(distanceSquared, 0.0D, 0.0D);
            }
            double length = Math.sqrt(distanceSquared);
            return new Movement(distanceSquared, dx / length, dz / length);
        }

        /**
         * A move or radius change clears and rebuilds the queues; otherwise every 40 calls the
         * window is rescanned to add chunks loaded since, without clearing.
         */
        private void refreshWindow(ServerLevel level, int newCenterChunkX, int newCenterChunkZ, int newRadiusChunks, double directionX, double directionZ) {
            ticksSinceRefresh++;
            boolean moved = centerChunkX != newCenterChunkX || centerChunkZ != newCenterChunkZ;
            boolean changedRadius = radiusChunks != newRadiusChunks;
            boolean periodic = ticksSinceRefresh >= WINDOW_REFRESH_INTERVAL_TICKS;
            if (!moved && !changedRadius && !periodic) {
                return;
            }
            centerChunkX = newCenterChunkX;
            centerChunkZ = newCenterChunkZ;
            radiusChunks = newRadiusChunks;
            ticksSinceRefresh = 0;
            // Forgetting completed chunks outside the window means they are probed again if the
            // player returns.
            removeCompletedOutsideWindow();
            if (moved || changedRadius) {
                forwardQueue.clear();
                priorityQueue.clear();
                backgroundQueue.clear();
                queuedChunks.clear();
                prunePendingLoadsOutsideWindow();
                // A job whose chunk left the window is dropped and its quota refunded.
                if (currentJob != null && !isInsideWindow(currentJob.key.chunkX(), currentJob.key.chunkZ())) {
                    abandonCurrentJob(level);
                }
            }
            enqueueLoadedWindow(level, directionX, directionZ);
        }

        private void enqueueLoadedWindow(ServerLevel level, double directionX, double directionZ) {
            // Visits chunks by square ring, nearest first; each ring scans its full bounding
            // square and keeps only cells on the ring's edge.
            for (int ring = 0; ring <= radiusChunks; ring++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    for (int dx = -ring; dx <= ring; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        int chunkX = centerChunkX + dx;
                        int chunkZ = centerChunkZ + dz;
                        long packed = packChunkKey(chunkX, chunkZ);
                        // Skips chunks already done, queued, loading, under capture or not loaded.
                        if (completedChunks.contains(packed) || queuedChunks.contains(packed) || pendingTileChunks.contains(packed)
                                || (currentJob != null
                                && currentJob.key.chunkX() == chunkX
                                && currentJob.key.chunkZ() == chunkZ)
                                || !level.hasChunk(chunkX, chunkZ)) {
                            continue;
                        }
                        // Dot product of the offset with the movement direction; moving along +X,
                        // dx 4 and dz 1 at ring 4 give 4, above 1.4, so that chunk goes forward.
                        // An idle player has zero direction and never fills the forward queue.
                        double forward = dx * directionX + dz * directionZ;
                        if (ring > 0 && ring <= FORWARD_PRIORITY_RADIUS_CHUNKS && forward > ring * 0.35D) {
                            forwardQueue.addLast(packed);
                        } else if (ring <= PRIORITY_RADIUS_CHUNKS) {
                            priorityQueue.addLast(packed);
                        } else {
                            backgroundQueue.addLast(packed);
                        }
                        queuedChunks.add(packed);
                    }
                }
            }
        }

        /**
         * Ready probes are handled first; then chunks are polled until the check limit or 8
         * outstanding loads is reached, and a job is returned as soon as a finished probe yields
         * one.
         */
        private BeginJobResult beginNextJob(ServerPlayer player, ServerLevel level, MapStorageManager storage, boolean paperRequired) {
            int checked = 0;
            BeginJobResult readyResult = consumeReadyTileProbes(player, level, storage, paperRequired, checked);
            if (readyResult != null) {
                return readyResult;
            }

            while (checked < MAX_CHUNK_CHECKS_PER_TICK && pendingTileLoads.size() < MAX_PENDING_TILE_PROBES) {
                Long packed = pollNextChunk();
                if (packed == null) {
                    break;
                }
                checked++;
                // Removing it from queuedChunks lets a later rescan queue it again if it is
                // skipped here.
                queuedChunks.remove(packed);
                int chunkX = unpackChunkX(packed);
                int chunkZ = unpackChunkZ(packed);
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                MapTileKey key = new MapTileKey(mapId, dimensionId, layer, chunkX, chunkZ);
                // A cached tile means the chunk is already mapped, so it is marked done with no
                // capture.
                if (storage.getCachedTileIfPresent(key) != null) {
                    completedChunks.add(packed);
                    continue;
                }
                CompletableFuture<MapChunkTile> future = storage.loadTileAsync(key);
                pendingTileLoads.addLast(new PendingTileLoad(packed, key, future));
                pendingTileChunks.add(packed);
                if (future.isDone()) {
                    BeginJobResult immediate = consumeReadyTileProbes(player, level, storage, paperRequired, checked);
                    if (immediate != null) {
                        return immediate;
                    }
                }
            }
            BeginJobResult completedDuringFill = consumeReadyTileProbes(player, level, storage, paperRequired, checked);
            if (completedDuringFill != null) {
                return completedDuringFill;
            }
            return new BeginJobResult(false, checked, false);
        }

        /**
         * Handles probes in FIFO order and stops at the first unfinished load even if later ones
         * are done; checked is only passed through into the result.
         */
        private BeginJobResult consumeReadyTileProbes(ServerPlayer player, ServerLevel level, MapStorageManager storage, boolean paperRequired, int checked) {
            while (!pendingTileLoads.isEmpty()) {
                PendingTileLoad pending = pendingTileLoads.peekFirst();
                if (pending == null || !pending.future().isDone()) {
                    return null;
                }
                pendingTileLoads.removeFirst();
                pendingTileChunks.remove(pending.packedChunk());
                int chunkX = pending.key().chunkX();
                int chunkZ = pending.key().chunkZ();
                // Results for chunks that left the window or unloaded are discarded.
                if (!isInsideWindow(chunkX, chunkZ) || !level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                MapChunkTile existing = null;
                try {
                    // getNow throws if the load failed, and a failed load counts as no stored tile
                    // here.
                    existing = pending.future().getNow(null);
                } catch (RuntimeException ignored) {
                    existing = null;
                }
                if (existing != null || storage.getCachedTileIfPresent(pending.key()) != null) {
                    completedChunks.add(pending.packedChunk());
                    continue;
                }
                // Another session is capturing this tile, so the chunk goes back in the background
                // queue and the search stops for this call.
                if (!ACTIVE_TILE_RESERVATIONS.add(pending.key())) {
                    backgroundQueue.addLast(pending.packedChunk());
                    queuedChunks.add(pending.packedChunk());
                    return new BeginJobResult(false, checked, false);
                }
                boolean quotaReserved = false;
                if (paperRequired) {
                    // The unit is charged before the job exists; on failure the tile key is freed
                    // and paperExhausted makes tick pause the session.
                    WorldMapData.ExplorationConsumeResult consume = MapamundiSavedData.get(level).tryConsumeExplorationChunk(mapId);
                    if (!consume.consumed()) {
                        ACTIVE_TILE_RESERVATIONS.remove(pending.key());
                        notifyOutOfPaperIfReady(player, MapamundiSavedData.get(level), mapId);
                        return new BeginJobResult(false, checked, true);
                    }
                    quotaReserved = true;
                    ACTIVE_QUOTA_RESERVATIONS.add(pending.key());
                }
                currentJob = new ChunkCaptureJob(pending.key(), new MapChunkTile(), 0, true, quotaReserved);
                return new BeginJobResult(true, checked, false);
            }
            return null;
        }

        private void prunePendingLoadsOutsideWindow() {
            Iterator<PendingTileLoad> iterator = pendingTileLoads.iterator();
            while (iterator.hasNext()) {
                PendingTileLoad pending = iterator.next();
                if (isInsideWindow(pending.key().chunkX(), pending.key().chunkZ())) {
                    continue;
                }
                iterator.remove();
                pendingTileChunks.remove(pending.packedChunk());
            }
        }

        /**
         * Forward chunks first, then the nearby priority ring, then the rest.
         */
        private Long pollNextChunk() {
            Long packed = forwardQueue.pollFirst();
            if (packed == null) {
                packed = priorityQueue.pollFirst();
            }
            if (packed == null) {
                packed = backgroundQueue.pollFirst();
            }
            return packed;
        }

        /**
         * Brings a running job in line with the current paper setting: turning it off refunds the
         * held unit, turning it on charges one now.
         */
        private boolean reconcilePaperRequirement(ServerPlayer player, ServerLevel level, boolean paperRequired) {
            if (currentJob == null || currentJob.quotaReserved == paperRequired) {
                return true;
            }
            if (!paperRequired) {
                ACTIVE_QUOTA_RESERVATIONS.remove(currentJob.key);
                MapamundiSavedData.get(level).refundExplorationChunk(mapId);
                currentJob.quotaReserved = false;
                return true;
            }
            WorldMapData.ExplorationConsumeResult consume = MapamundiSavedData.get(level).tryConsumeExplorationChunk(mapId);
            if (!consume.consumed()) {
                notifyOutOfPaperIfReady(player, MapamundiSavedData.get(level), mapId);
                // No unit available, so the job is dropped and false tells tick to pause.
                abandonCurrentJob(level);
                return false;
            }
            currentJob.quotaReserved = true;
            ACTIVE_QUOTA_RESERVATIONS.add(currentJob.key);
            return true;
        }

        private boolean hasCurrentJob() {
            return currentJob != null;
        }

        /**
         * The quota unit is kept as spent; the warning check runs only when this job used quota
         * and none remains.
         */
        private void completeCurrentJob(ServerPlayer player, ServerLevel level) {
            completedChunks.add(packChunkKey(currentJob.key.chunkX(), currentJob.key.chunkZ()));
            boolean consumedQuota = currentJob.quotaReserved;
            ACTIVE_TILE_RESERVATIONS.remove(currentJob.key);
            ACTIVE_QUOTA_RESERVATIONS.remove(currentJob.key);
            currentJob = null;
            if (consumedQuota) {
                MapamundiSavedData metadata = MapamundiSavedData.get(level);
                if (metadata.getRemainingExplorationChunks(mapId) <= 0L) {
                    notifyOutOfPaperIfReady(player, metadata, mapId);
                }
            }
        }

        private void abandonCurrentJob(ServerLevel level) {
            releaseCurrentReservation(level);
            currentJob = null;
        }

        /**
         * Frees the job's shared keys and refunds its unit if it held one, leaving currentJob set
         * for the caller to clear.
         */
        private void releaseCurrentReservation(ServerLevel level) {
            if (currentJob == null) {
                return;
            }
            ACTIVE_TILE_RESERVATIONS.remove(currentJob.key);
            ACTIVE_QUOTA_RESERVATIONS.remove(currentJob.key);
            if (currentJob.quotaReserved) {
                MapamundiSavedData.get(level).refundExplorationChunk(mapId);
            }
        }

        /**
         * Drops the job, queues and pending loads, then restores the starting sentinels so the
         * next refresh rebuilds the window from scratch; completed chunks are kept.
         */
        private void pauseForNoPaper(ServerLevel level) {
            releaseCurrentReservation(level);
            currentJob = null;
            forwardQueue.clear();
            priorityQueue.clear();
            backgroundQueue.clear();
            queuedChunks.clear();
            pendingTileLoads.clear();
            pendingTileChunks.clear();
            centerChunkX = Integer.MIN_VALUE;
            centerChunkZ = Integer.MIN_VALUE;
            radiusChunks = -1;
            ticksSinceRefresh = 0;
        }

        private void removeCompletedOutsideWindow() {
            Iterator<Long> iterator = completedChunks.iterator();
            while (iterator.hasNext()) {
                long packed = iterator.next();
                if (!isInsideWindow(unpackChunkX(packed), unpackChunkZ(packed))) {
                    iterator.remove();
                }
            }
        }

        /**
         * Square window by the larger axis distance; with radius -1, as after a pause, nothing is
         * inside.
         */
        private boolean isInsideWindow(int chunkX, int chunkZ) {
            return Math.abs(chunkX - centerChunkX) <= radiusChunks
                    && Math.abs(chunkZ - centerChunkZ) <= radiusChunks;
        }
    }
}
