/*
 * Moves pixels from legacy map tiles into region overviews a little at a time, so the work is
 * spread over many server ticks. Each tick call resumes a session kept in a static map keyed by
 * map id, dimension and layer. The session walks a snapshot of the legacy tile list, one tile and
 * one pixel entry at a time. When a tile runs out of pixels, its overview is sent for an
 * asynchronous merge if any pixel changed it. Once no tiles remain, the stats data records the
 * migration as complete and the session is dropped, so later ticks return early.
 */
package com.brinovan.mapamundi.map.v3;

import com.brinovan.mapamundi.map.DimensionMapData;
import com.brinovan.mapamundi.map.MapTileData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Importa los tiles antiguos a los overviews de Mapamundi V3 en lotes limitados por tick.
 *
 * <p>Solo se migra la capa cero; el Nether no se migra.</p>
 */
public final class LegacyMapMigrationManager {

    /**
     * Per-tick budget: the loop stops after 512 pixels or half a millisecond (500,000 ns),
     * whichever comes first.
     */
    private static final int MAX_MIGRATION_PIXELS_PER_TICK = 512;
    private static final long MAX_MIGRATION_NANOS_PER_TICK = 500_000L;
    /**
     * Sessions outlive a single tick and are removed only when their work is done, so an
     * unfinished migration resumes where it stopped.
     */
    private static final Map<MigrationKey, MigrationSession> SESSIONS = new HashMap<>();

    private LegacyMapMigrationManager() {
    }

    public static void tick(ServerLevel level, long mapId, DimensionMapData legacyData, MapamundiV3StatsSavedData statsData) {
        if (level.dimension().equals(Level.NETHER)) {
            return;
        }

        String dimensionId = level.dimension().identifier().toString();
        // The layer is fixed, so the completion flag and every overview key written here use layer
        // 0.
        int layer = 0;
        if (statsData.isLegacyMigrationComplete(mapId, dimensionId, layer)) {
            return;
        }

        MigrationKey key = new MigrationKey(mapId, dimensionId, layer);
        // The tile list is copied once, when the session starts, so tiles added to the legacy data
        // afterwards are not part of this migration.
        MigrationSession session = SESSIONS.computeIfAbsent(key, ignored ->
                new MigrationSession(new ArrayList<>(legacyData.getTiles())));

        long startTime = System.nanoTime();
        int processed = 0;
        while (session.hasWork()
                && processed < MAX_MIGRATION_PIXELS_PER_TICK
                && System.nanoTime() - startTime < MAX_MIGRATION_NANOS_PER_TICK) {
            session.ensureCurrentTile();
            // A tile with no pixel entries is finished at once. The continue does not count it
            // against the pixel budget, so only the time limit bounds a run of empty tiles.
            if (!session.hasCurrentPixel()) {
                finishCurrentTile(level, mapId, dimensionId, layer, session);
                continue;
            }

            Map.Entry<Integer, Integer> pixel = session.nextPixel();
            int localIndex = pixel.getKey();
            // Los tiles antiguos tienen 128 píxeles de lado.
            int localX = localIndex % MapTileData.TILE_SIZE;
            int localZ = localIndex / MapTileData.TILE_SIZE;
            // The flag stays true once any pixel in the tile reports a change, and it later
            // decides whether the overview is saved.
            session.currentChanged |= session.currentOverview.setArgbPixel(localX, localZ, pixel.getValue(), false);
            processed++;

            // Finishing right after the last pixel flushes the tile in this same tick, even when
            // the budget is now spent.
            if (!session.hasCurrentPixel()) {
                finishCurrentTile(level, mapId, dimensionId, layer, session);
            }
        }

        if (!session.hasWork()) {
            statsData.markLegacyMigrationComplete(mapId, dimensionId, layer);
            SESSIONS.remove(key);
        }
    }

    private static void finishCurrentTile(ServerLevel level, long mapId, String dimensionId, int layer, MigrationSession session) {
        MapTileData tile = session.currentTile;
        MapRegionOverview overview = session.currentOverview;
        boolean changed = session.currentChanged;
        // The fields are read into locals first because this call clears them.
        session.finishCurrentTile();

        // A tile whose pixels changed nothing is dropped without a save. Otherwise the revision is
        // bumped and the overview is merged under a key that uses the legacy tile coordinates as
        // region coordinates.
        if (changed && tile != null && overview != null) {
            overview.bumpRevision();
            MapStorageManager.get(level.getServer()).mergeLegacyOverviewAsync(
                    new MapOverviewKey(mapId, dimensionId, layer, tile.getTileX(), tile.getTileZ()),
                    overview);
        }
    }

    private record MigrationKey(long mapId, String dimensionId, int layer) {
    }

    private static final class MigrationSession {

        private final List<MapTileData> tiles;
        private int index;
        private MapTileData currentTile;
        private MapRegionOverview currentOverview;
        private Iterator<Map.Entry<Integer, Integer>> currentPixels;
        private boolean currentChanged;

        private MigrationSession(List<MapTileData> tiles) {
            this.tiles = tiles;
        }

        private boolean hasWork() {
            // Work remains while a tile is in progress or unread tiles are left in the snapshot.
            return this.currentTile != null || this.index < this.tiles.size();
        }

        private void ensureCurrentTile() {
            if (this.currentTile != null || this.index >= this.tiles.size()) {
                return;
            }

            this.currentTile = this.tiles.get(this.index++);
            this.currentOverview = new MapRegionOverview();
            this.currentPixels = this.currentTile.getPixelsView().entrySet().iterator();
            this.currentChanged = false;
        }

        private boolean hasCurrentPixel() {
            return this.currentPixels != null && this.currentPixels.hasNext();
        }

        private Map.Entry<Integer, Integer> nextPixel() {
            return this.currentPixels.next();
        }

        private void finishCurrentTile() {
            this.currentTile = null;
            this.currentOverview = null;
            this.currentPixels = null;
            this.currentChanged = false;
        }
    }
}
