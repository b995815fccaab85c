/*
 * Records which map cells of one dimension have been explored, and their colours, by grouping them
 * into square tiles held in an insertion-ordered map keyed by packed tile coordinates. Each cell
 * coordinate is split with floorDiv and floorMod into a tile coordinate and a local pixel
 * position, so negative coordinates land in the correct tile. Writes create tiles on demand,
 * region queries visit only the tiles that overlap the range, and save and load move the whole
 * structure to and from NBT.
 */
package com.brinovan.mapamundi.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class DimensionMapData {
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_DISCOVERED_AT = "DiscoveredAt";
    private static final String TAG_TILES = "Tiles";

    private final String dimensionId;
    private final long discoveredAtGameTime;
    /**
     * Insertion order is kept, so save writes tiles in the order they were first created or
     * loaded.
     */
    private final Map<Long, MapTileData> tiles = new LinkedHashMap<>();

    public DimensionMapData(String dimensionId, long discoveredAtGameTime) {
        this.dimensionId = Objects.requireNonNull(dimensionId);
        this.discoveredAtGameTime = discoveredAtGameTime;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public long getDiscoveredAtGameTime() {
        return discoveredAtGameTime;
    }

    public int getTileCount() {
        return tiles.size();
    }

    /**
     * Sums the pixel counts of every tile; an empty dimension returns 0.
     */
    public int getExploredCellCount() {
        int total = 0;

        for (MapTileData tile : tiles.values()) {
            total += tile.getExploredPixelCount();
        }

        return total;
    }

    public Collection<MapTileData> getTiles() {
        return Collections.unmodifiableCollection(tiles.values());
    }

    /**
     * Unlike putCell, a lookup never creates a tile. For any tile size T, cell -1 resolves to tile
     * -1 and local position T-1, because floorDiv and floorMod round toward negative infinity.
     */
    public boolean hasCell(int cellX, int cellZ) {
        int tileX = Math.floorDiv(cellX, MapTileData.TILE_SIZE);
        int tileZ = Math.floorDiv(cellZ, MapTileData.TILE_SIZE);

        MapTileData tile = tiles.get(packTileKey(tileX, tileZ));

        if (tile == null) {
            return false;
        }

        int localX = Math.floorMod(cellX, MapTileData.TILE_SIZE);
        int localZ = Math.floorMod(cellZ, MapTileData.TILE_SIZE);

        return tile.hasPixel(localX, localZ);
    }

    public boolean putCellIfAbsent(int cellX, int cellZ, int argbColor) {
        return putCell(cellX, cellZ, argbColor, false);
    }

    /**
     * Returns whatever the tile's putPixel reports. A tile is created and kept even when no pixel
     * ends up stored.
     */
    public boolean putCell(int cellX, int cellZ, int argbColor, boolean replaceExisting) {
        int tileX = Math.floorDiv(cellX, MapTileData.TILE_SIZE);
        int tileZ = Math.floorDiv(cellZ, MapTileData.TILE_SIZE);

        long tileKey = packTileKey(tileX, tileZ);

        MapTileData tile = tiles.computeIfAbsent(
                tileKey,
                ignored -> new MapTileData(tileX, tileZ)
        );

        int localX = Math.floorMod(cellX, MapTileData.TILE_SIZE);
        int localZ = Math.floorMod(cellZ, MapTileData.TILE_SIZE);

        return tile.putPixel(localX, localZ, argbColor, replaceExisting);
    }

    public List<MapCell> getCellsInRegion(
            int minCellX,
            int minCellZ,
            int maxCellX,
            int maxCellZ,
            int maximumCells
    ) {
        // A non-positive cap or an inverted range yields an immutable empty list.
        if (maximumCells <= 0 || minCellX > maxCellX || minCellZ > maxCellZ) {
            return List.of();
        }

        int minTileX = Math.floorDiv(minCellX, MapTileData.TILE_SIZE);
        int maxTileX = Math.floorDiv(maxCellX, MapTileData.TILE_SIZE);

        int minTileZ = Math.floorDiv(minCellZ, MapTileData.TILE_SIZE);
        int maxTileZ = Math.floorDiv(maxCellZ, MapTileData.TILE_SIZE);

        List<MapCell> result = new ArrayList<>();

        for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                MapTileData tile = tiles.get(packTileKey(tileX, tileZ));

                if (tile == null) {
                    continue;
                }

                // The local index is decoded as row-major (x varies fastest within a row of T).
                // Tiles at the edge of the range can hold cells outside it, so each cell is
                // checked against the exact bounds.
                for (Map.Entry<Integer, Integer> entry : tile.getPixelsView().entrySet()) {
                    int localIndex = entry.getKey();

                    int localX = localIndex % MapTileData.TILE_SIZE;
                    int localZ = localIndex / MapTileData.TILE_SIZE;

                    int cellX = tile.getTileX() * MapTileData.TILE_SIZE + localX;
                    int cellZ = tile.getTileZ() * MapTileData.TILE_SIZE + localZ;

                    if (cellX < minCellX || cellX > maxCellX || cellZ < minCellZ || cellZ > maxCellZ) {
                        continue;
                    }

                    result.add(new MapCell(cellX, cellZ, entry.getValue()));

                    // The result stops at maximumCells. Tiles are scanned by Z row, then X, so a
                    // truncated result favours the low-Z tiles.
                    if (result.size() >= maximumCells) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        tag.putString(TAG_DIMENSION, dimensionId);
        tag.putLong(TAG_DISCOVERED_AT, discoveredAtGameTime);

        ListTag tileList = new ListTag();

        for (MapTileData tile : tiles.values()) {
            tileList.add(tile.save());
        }

        tag.put(TAG_TILES, tileList);

        return tag;
    }

    /**
     * Missing tags fall back to defaults. Each tile is re-keyed from its own coordinates, so if
     * the list has two tiles with the same coordinates, the later one replaces the earlier.
     */
    public static DimensionMapData load(CompoundTag tag) {
        DimensionMapData dimensionData = new DimensionMapData(
                tag.getStringOr(TAG_DIMENSION, ""),
                tag.getLongOr(TAG_DISCOVERED_AT, 0L)
        );

        ListTag tileList = tag.getListOrEmpty(TAG_TILES);

        for (int index = 0; index < tileList.size(); index++) {
            MapTileData tile = MapTileData.load(tileList.getCompoundOrEmpty(index));
            dimensionData.tiles.put(packTileKey(tile.getTileX(), tile.getTileZ()), tile);
        }

        return dimensionData;
    }

    /**
     * tileZ fills the high 32 bits and tileX the low 32. The mask stops sign extension: without
     * it, tileX = -1 would set all 64 bits and erase tileZ.
     */
    private static long packTileKey(int tileX, int tileZ) {
        return ((long) tileZ << 32) | (tileX & 0xFFFF_FFFFL);
    }
}
