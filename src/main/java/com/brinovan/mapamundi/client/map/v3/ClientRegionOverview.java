/*
 * Keeps a decoded region overview and eight detail levels of its explored pixels. Level 0 is built
 * from the overview, and each following level is a 2x2 average of the one before, shaded with
 * ReliefShading. Sampling maps block offsets within the 512-block region onto a level's cells,
 * using BLOCKS_PER_PIXEL doubled per level. Chunk tiles can be folded in later:
 * applyChunkTileDeferred only marks the levels dirty, so a caller can apply many tiles and then
 * call rebuildMipmapsIfDirty once, while applyChunkTile does both.
 */
package com.brinovan.mapamundi.client.map.v3;

import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapRegionOverview;

public final class ClientRegionOverview {
    private final MapRegionOverview source;
    private final int serverRevision;
    /**
     * Not final, because each rebuild allocates every level afresh.
     */
    private int[][] baseColorsByLevel;
    private int[][] shadedColorsByLevel;
    private int[][] heightsByLevel;
    private boolean[][] knownByLevel;
    /**
     * True when the source changed since the last rebuild, so the levels are out of date.
     */
    private boolean mipmapsDirty;

    public ClientRegionOverview(MapRegionOverview source, int serverRevision) {
        this.source = source.copy();
        this.serverRevision = serverRevision;
        rebuildMipmaps();
    }

    public int getServerRevision() {
        return serverRevision;
    }

    /**
     * At level n a cell spans BLOCKS_PER_PIXEL << n blocks, so block offsets are divided by that
     * width. The clamp keeps offsets past the region edge on the last cell.
     */
    public int sampleArgb(int localBlockX, int localBlockZ, double blocksPerPixel, int defaultColor) {
        int level = chooseLevel(blocksPerPixel);
        int side = MapRegionOverview.SIDE >> level;
        int effectiveBlocksPerPixel = MapRegionOverview.BLOCKS_PER_PIXEL << level;
        int x = Math.max(0, Math.min(side - 1, localBlockX / effectiveBlocksPerPixel));
        int z = Math.max(0, Math.min(side - 1, localBlockZ / effectiveBlocksPerPixel));
        int index = z * side + x;
        return knownByLevel[level][index] ? shadedColorsByLevel[level][index] : defaultColor;
    }

    public int sampleHeight(int localBlockX, int localBlockZ, double blocksPerPixel, int defaultHeight) {
        int level = chooseLevel(blocksPerPixel);
        int side = MapRegionOverview.SIDE >> level;
        int effectiveBlocksPerPixel = MapRegionOverview.BLOCKS_PER_PIXEL << level;
        int x = Math.max(0, Math.min(side - 1, localBlockX / effectiveBlocksPerPixel));
        int z = Math.max(0, Math.min(side - 1, localBlockZ / effectiveBlocksPerPixel));
        int index = z * side + x;
        return knownByLevel[level][index] ? heightsByLevel[level][index] : defaultHeight;
    }

    public boolean applyChunkTile(int localChunkX, int localChunkZ, MapChunkTile tile) {
        boolean changed = applyChunkTileDeferred(localChunkX, localChunkZ, tile);
        rebuildMipmapsIfDirty();
        return changed;
    }

    /**
     * The flag is ORed so that a later tile that changes nothing cannot clear a rebuild still
     * pending.
     */
    public boolean applyChunkTileDeferred(int localChunkX, int localChunkZ, MapChunkTile tile) {
        boolean changed = source.updateFromChunk(localChunkX, localChunkZ, tile);
        mipmapsDirty |= changed;
        return changed;
    }

    /**
     * Call this after a run of deferred applies; sampling before then reads the old levels.
     */
    public void rebuildMipmapsIfDirty() {
        if (!mipmapsDirty) {
            return;
        }
        rebuildMipmaps();
        mipmapsDirty = false;
    }

    private void rebuildMipmaps() {
        int levels = 8;
        baseColorsByLevel = new int[levels][];
        shadedColorsByLevel = new int[levels][];
        heightsByLevel = new int[levels][];
        knownByLevel = new boolean[levels][];

        baseColorsByLevel[0] = new int[MapRegionOverview.PIXEL_COUNT];
        shadedColorsByLevel[0] = new int[MapRegionOverview.PIXEL_COUNT];
        heightsByLevel[0] = new int[MapRegionOverview.PIXEL_COUNT];
        knownByLevel[0] = new boolean[MapRegionOverview.PIXEL_COUNT];

        for (int z = 0; z < MapRegionOverview.SIDE; z++) {
            for (int x = 0; x < MapRegionOverview.SIDE; x++) {
                int index = z * MapRegionOverview.SIDE + x;
                boolean known = source.isExplored(x, z);
                knownByLevel[0][index] = known;
                if (known) {
                    baseColorsByLevel[0][index] = source.getArgbOrDefault(x, z, 0);
                    heightsByLevel[0][index] = source.getHeightOrDefault(x, z, 0);
                }
            }
        }

        ReliefShading.shadeGrid(baseColorsByLevel[0], heightsByLevel[0], knownByLevel[0], MapRegionOverview.SIDE,
                shadedColorsByLevel[0]);

        for (int level = 1; level < levels; level++) {
            int previousSide = MapRegionOverview.SIDE >> (level - 1);
            int side = Math.max(1, previousSide >> 1);
            baseColorsByLevel[level] = new int[side * side];
            shadedColorsByLevel[level] = new int[side * side];
            heightsByLevel[level] = new int[side * side];
            knownByLevel[level] = new boolean[side * side];

            ClientChunkTile.downsample(baseColorsByLevel[level - 1], knownByLevel[level - 1], heightsByLevel[level - 1],
                    previousSide, baseColorsByLevel[level], knownByLevel[level], heightsByLevel[level], side);
            ReliefShading.shadeGrid(baseColorsByLevel[level], heightsByLevel[level], knownByLevel[level], side,
                    shadedColorsByLevel[level]);
        }
    }

    /**
     * The level counts how many times the zoom, measured in overview pixels, can be halved while
     * it is still at least 2, capped at 7. Zooms finer than one overview pixel give level 0. For
     * example, a ratio of 6 becomes 3 and then 1.5, giving level 2.
     */
    private static int chooseLevel(double blocksPerPixel) {
        double ratio = Math.max(1.0, blocksPerPixel / MapRegionOverview.BLOCKS_PER_PIXEL);
        int level = 0;
        while (level < 7 && ratio >= 2.0) {
            ratio /= 2.0;
            level++;
        }
        return level;
    }
}
