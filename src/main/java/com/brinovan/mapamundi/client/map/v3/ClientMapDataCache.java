/*
 * Holds the client's decoded chunk tiles and region overviews for one active map, dimension and
 * layer, in two size-capped least-recently-used maps keyed by packed grid coordinates. apply
 * accepts network batches only for the active target and replaces entries whose server revision
 * differs. It also folds each new chunk tile into any cached overview of its region. sampleArgb
 * and sampleHeight turn a world block position into a colour or height, reading overviews when
 * zoomed out and chunk tiles when zoomed in, with each falling back to the other. The revision
 * counter rises whenever cached data changes, so readers can tell when to redraw.
 */
package com.brinovan.mapamundi.client.map.v3;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataTransfer;
import com.brinovan.mapamundi.map.v3.MapRegionOverview;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ClientMapDataCache {
    /**
     * Returned wherever neither a tile nor an overview knows the position.
     */
    public static final int UNKNOWN_COLOR = 0xFF171A19;
    private static final int MAX_CHUNK_TILES = 8192;
    private static final int MAX_REGION_OVERVIEWS = 512;
    /**
     * Keyed by pack(chunkX, chunkZ), where chunk coordinates are block coordinates floor-divided
     * by 16.
     */
    private static final Map<Long, ClientChunkTile> CHUNK_TILES = createLruMap(MAX_CHUNK_TILES);
    /**
     * Keyed by pack(regionX, regionZ), with one region spanning 512 blocks per side.
     */
    private static final Map<Long, ClientRegionOverview> OVERVIEWS = createLruMap(MAX_REGION_OVERVIEWS);
    /**
     * The value -1 marks no active map.
     */
    private static long activeMapId = -1L;
    private static String activeDimensionId = "";
    private static int activeLayer = 0;
    /**
     * Bumped on every switch, clear or data change; compare it with getRevision to detect updates.
     */
    private static int revision = 0;

    private ClientMapDataCache() {
    }

    /**
     * Returns false and keeps the cache when the same target is activated again. A new target
     * drops every entry, because its coordinates refer to a different map, dimension or layer.
     */
    public static boolean activate(long mapId, String dimensionId, int layer) {
        if (activeMapId == mapId && activeDimensionId.equals(dimensionId) && activeLayer == layer) {
            return false;
        }
        CHUNK_TILES.clear();
        OVERVIEWS.clear();
        activeMapId = mapId;
        activeDimensionId = dimensionId;
        activeLayer = layer;
        revision++;
        return true;
    }

    public static void deactivate() {
        // Skips the revision bump when the cache is already inactive and empty, so repeated calls
        // cause no redraws.
        if (activeMapId < 0L && CHUNK_TILES.isEmpty() && OVERVIEWS.isEmpty()) {
            return;
        }
        CHUNK_TILES.clear();
        OVERVIEWS.clear();
        activeMapId = -1L;
        activeDimensionId = "";
        activeLayer = 0;
        revision++;
    }

    public static void apply(MapDataBatchPacket packet) {
        // Batches for any other map, dimension or layer, including ones arriving after a switch,
        // are dropped whole.
        if (packet.getMapId() != activeMapId || !packet.getDimensionId().equals(activeDimensionId) || packet.getLayer() != activeLayer) {
            return;
        }
        boolean changed = false;
        // Collected in a set so an overview touched by many tiles in one batch is rebuilt once
        // after the loop rather than once per tile.
        Set<ClientRegionOverview> dirtyOverviews = new HashSet<>();
        for (MapDataTransfer transfer : packet.getTransfers()) {
            try {
                if (packet.getMode() == MapDataMode.CHUNK_TILE) {
                    MapChunkTile tile = MapChunkTile.decodeCompressed(transfer.compressedData());
                    tile.setRevision(transfer.revision());
                    long key = pack(transfer.x(), transfer.z());
                    ClientChunkTile previous = CHUNK_TILES.get(key);
                    // Any revision difference replaces the entry, not only a higher one. An equal
                    // revision keeps the old tile and skips its mipmap rebuild.
                    if (previous == null || previous.getServerRevision() != transfer.revision()) {
                        CHUNK_TILES.put(key, new ClientChunkTile(tile, transfer.revision()));
                        updateCachedOverview(transfer.x(), transfer.z(), tile, dirtyOverviews);
                        changed = true;
                    }
                    continue;
                }
                MapRegionOverview overview = MapRegionOverview.decodeCompressed(transfer.compressedData());
                overview.setRevision(transfer.revision());
                long key = pack(transfer.x(), transfer.z());
                ClientRegionOverview previous = OVERVIEWS.get(key);
                if (previous == null || previous.getServerRevision() != transfer.revision()) {
                    OVERVIEWS.put(key, new ClientRegionOverview(overview, transfer.revision()));
                    changed = true;
                }
            } catch (IOException exception) {
                MapamundiMod.LOGGER.error("No se pudo decodificar un dato V3", exception);
            }
        }
        // The deferred rebuilds run here, after every tile in the batch has been folded in.
        for (ClientRegionOverview overview : dirtyOverviews) {
            overview.rebuildMipmapsIfDirty();
        }
        if (changed) {
            revision++;
        }
    }

    /**
     * For example, block (-1, 700) at 8 blocks per pixel reads region (-1, 1) at local offset
     * (511, 188), because floorDiv and floorMod round toward negative infinity.
     */
    public static int sampleArgb(int blockX, int blockZ, double blocksPerPixel) {
        if (blocksPerPixel >= 4.0) {
            int regionX = Math.floorDiv(blockX, 512);
            int regionZ = Math.floorDiv(blockZ, 512);
            ClientRegionOverview overview = OVERVIEWS.get(pack(regionX, regionZ));
            if (overview != null) {
                int localBlockX = Math.floorMod(blockX, 512);
                int localBlockZ = Math.floorMod(blockZ, 512);
                return overview.sampleArgb(localBlockX, localBlockZ, blocksPerPixel, UNKNOWN_COLOR);
            }
        }
        // This point is reached when zoomed in, or when zoomed out with no overview for the
        // region. The tile then picks its own coarse level from the same zoom.
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        ClientChunkTile tile = CHUNK_TILES.get(pack(chunkX, chunkZ));
        if (tile != null) {
            return tile.sampleArgb(Math.floorMod(blockX, 16), Math.floorMod(blockZ, 16), blocksPerPixel, UNKNOWN_COLOR);
        }
        // When zoomed in with no tile, the overview is read at 4 blocks per pixel so the map still
        // gets a coarse colour instead of the unknown colour.
        if (blocksPerPixel < 4.0) {
            int regionX = Math.floorDiv(blockX, 512);
            int regionZ = Math.floorDiv(blockZ, 512);
            ClientRegionOverview overview = OVERVIEWS.get(pack(regionX, regionZ));
            if (overview != null) {
                return overview.sampleArgb(Math.floorMod(blockX, 512), Math.floorMod(blockZ, 512), 4.0, UNKNOWN_COLOR);
            }
        }
        return UNKNOWN_COLOR;
    }

    /**
     * Follows the same lookup order and fallbacks as sampleArgb.
     */
    public static int sampleHeight(int blockX, int blockZ, double blocksPerPixel, int defaultHeight) {
        if (blocksPerPixel >= 4.0) {
            int regionX = Math.floorDiv(blockX, 512);
            int regionZ = Math.floorDiv(blockZ, 512);
            ClientRegionOverview overview = OVERVIEWS.get(pack(regionX, regionZ));
            if (overview != null) {
                return overview.sampleHeight(Math.floorMod(blockX, 512), Math.floorMod(blockZ, 512), blocksPerPixel, defaultHeight);
            }
        }
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        ClientChunkTile tile = CHUNK_TILES.get(pack(chunkX, chunkZ));
        if (tile != null) {
            return tile.sampleHeight(Math.floorMod(blockX, 16), Math.floorMod(blockZ, 16), blocksPerPixel, defaultHeight);
        }
        if (blocksPerPixel < 4.0) {
            int regionX = Math.floorDiv(blockX, 512);
            int regionZ = Math.floorDiv(blockZ, 512);
            ClientRegionOverview overview = OVERVIEWS.get(pack(regionX, regionZ));
            if (overview != null) {
                return overview.sampleHeight(Math.floorMod(blockX, 512), Math.floorMod(blockZ, 512), 4.0, defaultHeight);
            }
        }
        return defaultHeight;
    }

    /**
     * Reports 0 when nothing is cached; ClientMapDataSync sends this value as the known revision
     * in its requests.
     */
    public static int getKnownRevision(MapDataMode mode, int x, int z) {
        long key = pack(x, z);
        if (mode == MapDataMode.CHUNK_TILE) {
            ClientChunkTile tile = CHUNK_TILES.get(key);
            return tile == null ? 0 : tile.getServerRevision();
        }
        ClientRegionOverview overview = OVERVIEWS.get(key);
        return overview == null ? 0 : overview.getServerRevision();
    }

    public static boolean hasAnyData() {
        return !CHUNK_TILES.isEmpty() || !OVERVIEWS.isEmpty();
    }

    public static int getRevision() {
        return revision;
    }

    /**
     * Only an overview already in the cache is updated; otherwise nothing happens.
     */
    private static void updateCachedOverview(int chunkX, int chunkZ, MapChunkTile tile, Set<ClientRegionOverview> dirtyOverviews) {
        int regionX = Math.floorDiv(chunkX, MapRegionOverview.REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, MapRegionOverview.REGION_CHUNKS);
        ClientRegionOverview overview = OVERVIEWS.get(pack(regionX, regionZ));
        if (overview == null) {
            return;
        }
        // floorMod keeps negative chunks inside the region's local range. The overview is marked
        // dirty only if the tile actually changed it.
        if (overview.applyChunkTileDeferred(Math.floorMod(chunkX, MapRegionOverview.REGION_CHUNKS), Math.floorMod(chunkZ, MapRegionOverview.REGION_CHUNKS), tile)) {
            dirtyOverviews.add(overview);
        }
    }

    /**
     * z fills the high 32 bits and x the low 32. Masking x keeps a negative x from sign-extending
     * over z: x = -1, z = 2 gives 0x00000002FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) z << 32) | (x & 0xFFFFFFFFL);
    }

    /**
     * Uses access order, so every get moves an entry to the end. When a put pushes the size past
     * maximumEntries, the least recently read or written entry is evicted.
     */
    private static <K, V> Map<K, V> createLruMap(int maximumEntries) {
        return new LinkedHashMap<>(128, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maximumEntries;
            }
        };
    }
}
