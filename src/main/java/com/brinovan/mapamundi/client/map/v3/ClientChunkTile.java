/*
 * Keeps a chunk tile and builds five detail levels from its explored pixels, each level half the
 * side of the one before, so zoomed-out rendering can read one averaged, relief-shaded cell
 * instead of many pixels. The constructor fills level 0 from the tile. Each higher level averages
 * 2x2 blocks of the level below and is then shaded by ReliefShading. sampleArgb and sampleHeight
 * pick a level from the zoom, shift the local block coordinates down to that level and return the
 * shaded colour or the height, or the caller's default for unexplored cells. ClientRegionOverview
 * reuses the static downsample.
 */
package com.brinovan.mapamundi.client.map.v3;

import com.brinovan.mapamundi.map.v3.MapChunkTile;

public final class ClientChunkTile {
    private final MapChunkTile source;
    /**
     * Revision the cache compares against incoming transfers to skip rebuilding an unchanged tile.
     */
    private final int serverRevision;
    /**
     * Each array here is indexed [level][z * side + x], where level n has side SIDE >> n, so each
     * level holds a quarter of the previous level's cells.
     */
    private final int[][] baseColorsByLevel;
    private final int[][] shadedColorsByLevel;
    private final int[][] heightsByLevel;
    /**
     * A false cell had no explored pixel feeding it; its colour and height stay 0 and are never
     * returned by sampling.
     */
    private final boolean[][] knownByLevel;

    public ClientChunkTile(MapChunkTile source, int serverRevision) {
        this.source = source.copy();
        this.serverRevision = serverRevision;
        this.baseColorsByLevel = new int[5][];
        this.shadedColorsByLevel = new int[5][];
        this.heightsByLevel = new int[5][];
        this.knownByLevel = new boolean[5][];
        buildMipmaps();
    }

    public int getServerRevision() {
        return serverRevision;
    }

    public MapChunkTile copySource() {
        return source.copy();
    }

    /**
     * localX and localZ are block offsets inside the chunk, and shifting maps them onto the
     * coarser grid: localX 13 at level 2 becomes 13 >> 2 = 3. The clamp pulls negative or
     * oversized offsets onto the edge cell instead of indexing out of bounds.
     */
    public int sampleArgb(int localX, int localZ, double blocksPerPixel, int defaultColor) {
        int level = chooseLevel(blocksPerPixel);
        int side = MapChunkTile.SIDE >> level;
        int x = Math.max(0, Math.min(side - 1, localX >> level));
        int z = Math.max(0, Math.min(side - 1, localZ >> level));
        int index = z * side + x;
        return knownByLevel[level][index] ? shadedColorsByLevel[level][index] : defaultColor;
    }

    /**
     * Uses the same lookup as sampleArgb but returns the averaged height, with defaultHeight
     * standing in for unexplored cells.
     */
    public int sampleHeight(int localX, int localZ, double blocksPerPixel, int defaultHeight) {
        int level = chooseLevel(blocksPerPixel);
        int side = MapChunkTile.SIDE >> level;
        int x = Math.max(0, Math.min(side - 1, localX >> level));
        int z = Math.max(0, Math.min(side - 1, localZ >> level));
        int index = z * side + x;
        return knownByLevel[level][index] ? heightsByLevel[level][index] : defaultHeight;
    }

    private void buildMipmaps() {
        baseColorsByLevel[0] = new int[MapChunkTile.PIXEL_COUNT];
        shadedColorsByLevel[0] = new int[MapChunkTile.PIXEL_COUNT];
        heightsByLevel[0] = new int[MapChunkTile.PIXEL_COUNT];
        knownByLevel[0] = new boolean[MapChunkTile.PIXEL_COUNT];

        // Unexplored pixels keep colour and height 0, so only the known flag separates them from
        // real black or height 0.
        for (int z = 0; z < MapChunkTile.SIDE; z++) {
            for (int x = 0; x < MapChunkTile.SIDE; x++) {
                int index = z * MapChunkTile.SIDE + x;
                boolean known = source.isExplored(x, z);
                knownByLevel[0][index] = known;
                if (known) {
                    baseColorsByLevel[0][index] = source.getArgbOrDefault(x, z, 0);
                    heightsByLevel[0][index] = source.getHeightOrDefault(x, z, 0);
                }
            }
        }

        // Every level is shaded from its own averaged heights, so coarse levels get their own
        // relief rather than a shrunken copy of the fine shading.
        ReliefShading.shadeGrid(baseColorsByLevel[0], heightsByLevel[0], knownByLevel[0], MapChunkTile.SIDE, shadedColorsByLevel[0]);

        // Each level reads the level built just before it, so the loop must run upward from 1.
        for (int level = 1; level < baseColorsByLevel.length; level++) {
            int previousSide = MapChunkTile.SIDE >> (level - 1);
            int side = previousSide >> 1;
            baseColorsByLevel[level] = new int[side * side];
            shadedColorsByLevel[level] = new int[side * side];
            heightsByLevel[level] = new int[side * side];
            knownByLevel[level] = new boolean[side * side];
            downsample(baseColorsByLevel[level - 1], knownByLevel[level - 1], heightsByLevel[level - 1], previousSide,
                    baseColorsByLevel[level], knownByLevel[level], heightsByLevel[level], side);
            ReliefShading.shadeGrid(baseColorsByLevel[level], heightsByLevel[level], knownByLevel[level], side, shadedColorsByLevel[level]);
        }
    }

    /**
     * Thresholds double per level: 2 blocks per pixel selects level 1, and 16 or more selects
     * level 4. For example, 5.0 fails the 16 and 8 tests and returns 2.
     */
    private static int chooseLevel(double blocksPerPixel) {
        if (blocksPerPixel >= 16.0) {
            return 4;
        }
        if (blocksPerPixel >= 8.0) {
            return 3;
        }
        if (blocksPerPixel >= 4.0) {
            return 2;
        }
        if (blocksPerPixel >= 2.0) {
            return 1;
        }
        return 0;
    }

    /**
     * Both grids are row-major, and targetSide must be half of previousSide because each target
     * cell reads the 2x2 block starting at (2x, 2z).
     */
    static void downsample(int[] previousColors, boolean[] previousKnown, int[] previousHeights, int previousSide,
                           int[] targetColors, boolean[] targetKnown, int[] targetHeights, int targetSide) {
        for (int z = 0; z < targetSide; z++) {
            for (int x = 0; x < targetSide; x++) {
                long red = 0;
                long green = 0;
                long blue = 0;
                long heightSum = 0;
                int count = 0;
                for (int dz = 0; dz < 2; dz++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int previousIndex = (z * 2 + dz) * previousSide + (x * 2 + dx);
                        // Unknown pixels are skipped so they neither darken the colour average nor
                        // pull the height toward 0.
                        if (!previousKnown[previousIndex]) {
                            continue;
                        }
                        int color = previousColors[previousIndex];
                        red += (color >>> 16) & 0xFF;
                        green += (color >>> 8) & 0xFF;
                        blue += color & 0xFF;
                        heightSum += previousHeights[previousIndex];
                        count++;
                    }
                }
                int targetIndex = z * targetSide + x;
                // With no known source pixel the target stays unknown, because the newly allocated
                // arrays already hold false and 0.
                if (count == 0) {
                    continue;
                }
                targetKnown[targetIndex] = true;
                // Each channel is the truncated mean of the known pixels and alpha is forced
                // opaque. For example, known reds 10 and 15 give 25 / 2 = 12.
                targetColors[targetIndex] = 0xFF000000 | ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
                // Heights are rounded rather than truncated: 64 and 65 average 64.5, which
                // Math.round turns into 65.
                targetHeights[targetIndex] = (int) Math.round(heightSum / (double) count);
            }
        }
    }
}
