/*
 * Keeps the explored pixels of one 128x128 map tile sparsely, keyed by the local index localZ *
 * 128 + localX, and converts them to and from NBT. An absent key means the pixel is unexplored, so
 * the map size is the explored-pixel count. save writes the tile coordinates plus a flat int
 * array, and load reads that array back, dropping malformed entries.
 */
package com.brinovan.mapamundi.map;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class MapTileData {
    public static final int TILE_SIZE = 128;

    private static final String TAG_TILE_X = "TileX";
    private static final String TAG_TILE_Z = "TileZ";
    private static final String TAG_PIXELS = "Pixels";

    private final int tileX;
    private final int tileZ;
    /**
     * Holds only pixels that have been written. Keys always lie in 0..16383, because toLocalIndex
     * and load both reject anything else.
     */
    private final Map<Integer, Integer> pixels = new HashMap<>();

    public MapTileData(int tileX, int tileZ) {
        this.tileX = tileX;
        this.tileZ = tileZ;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileZ() {
        return tileZ;
    }

    public int getExploredPixelCount() {
        return pixels.size();
    }

    public boolean hasPixel(int localX, int localZ) {
        return pixels.containsKey(toLocalIndex(localX, localZ));
    }

    public int getPixelOrDefault(int localX, int localZ, int defaultColor) {
        return pixels.getOrDefault(toLocalIndex(localX, localZ), defaultColor);
    }

    public boolean putPixelIfAbsent(int localX, int localZ, int argbColor) {
        return putPixel(localX, localZ, argbColor, false);
    }

    /**
     * Returns true only when the stored value changed. Comparing the boxed previous value with the
     * int argbColor unboxes it, so the comparison is by value.
     */
    public boolean putPixel(int localX, int localZ, int argbColor, boolean replaceExisting) {
        int index = toLocalIndex(localX, localZ);
        Integer previous = pixels.get(index);
        if (previous == null) {
            pixels.put(index, argbColor);
            return true;
        }

        if (replaceExisting && previous != argbColor) {
            pixels.put(index, argbColor);
            return true;
        }

        return false;
    }

    public Map<Integer, Integer> getPixelsView() {
        return Collections.unmodifiableMap(pixels);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_TILE_X, tileX);
        tag.putInt(TAG_TILE_Z, tileZ);

        // Stored as alternating (local index, color) pairs.
        int[] packedPixels = new int[pixels.size() * 2];
        int cursor = 0;
        for (Map.Entry<Integer, Integer> entry : pixels.entrySet()) {
            packedPixels[cursor++] = entry.getKey();
            packedPixels[cursor++] = entry.getValue();
        }

        tag.putIntArray(TAG_PIXELS, packedPixels);
        return tag;
    }

    public static MapTileData load(CompoundTag tag) {
        // Missing coordinate tags default to tile 0, 0.
        MapTileData tile = new MapTileData(
                tag.getIntOr(TAG_TILE_X, 0),
                tag.getIntOr(TAG_TILE_Z, 0)
        );

        // A missing array loads as empty, a trailing unpaired element is ignored, and out-of-range
        // indices are skipped. When an index repeats, the later pair wins.
        int[] packedPixels = tag.getIntArray(TAG_PIXELS).orElseGet(() -> new int[0]);
        for (int index = 0; index + 1 < packedPixels.length; index += 2) {
            int localIndex = packedPixels[index];
            int color = packedPixels[index + 1];
            if (localIndex < 0 || localIndex >= TILE_SIZE * TILE_SIZE) {
                continue;
            }

            tile.pixels.put(localIndex, color);
        }

        return tile;
    }

    /**
     * Throws for coordinates outside the tile. For example, localX 5 and localZ 2 give index 2 *
     * 128 + 5 = 261.
     */
    private static int toLocalIndex(int localX, int localZ) {
        if (localX < 0 || localX >= TILE_SIZE || localZ < 0 || localZ >= TILE_SIZE) {
            throw new IllegalArgumentException("Coordenada local fuera del tile: " + localX + ", " + localZ);
        }

        return localZ * TILE_SIZE + localX;
    }
}
