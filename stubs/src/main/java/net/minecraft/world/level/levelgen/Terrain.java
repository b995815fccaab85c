// Stand-in for the game's world generation: a small deterministic terrain per dimension, filled chunk by chunk.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkData;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Overworld: grass/dirt/stone hills from value noise, sand beaches and sea floors, water below sea level 63,
 * snow above y=100, a few oak trees. Nether: netherrack floor, a lava sea up to y=31, a netherrack roof
 * and a bedrock ceiling at y=127. End: an end_stone island around 0,0 and void elsewhere.
 */
public final class Terrain {
    public static final int SEA_LEVEL = 63;
    public static final int NETHER_LAVA_LEVEL = 31;
    public static final int NETHER_CEILING = 127;
    /**
     * This fixed seed makes every world get the same terrain, whereas the game derives its
     * generation from each world's own seed.
     */
    private static final long SEED = 0x5EED_2024_0617L;

    private Terrain() {}

    /**
     * This fills a chunk in one pass with only the blocks named above, with no caves, ores,
     * biomes, structures or spawning as in the game.
     */
    public static ChunkData generate(ResourceKey<Level> dimension, DimensionType type, int chunkX, int chunkZ) {
        ChunkData chunk = new ChunkData(type.minY(), type.height());
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = (chunkX << 4) + lx;
                int z = (chunkZ << 4) + lz;
                if (dimension.equals(Level.NETHER)) {
                    nether(chunk, lx, lz, x, z);
                } else if (dimension.equals(Level.END)) {
                    end(chunk, lx, lz, x, z);
                } else {
                    overworld(chunk, type, lx, lz, x, z);
                }
            }
        }
        chunk.recomputeHeights();
        return chunk;
    }

    /** The overworld's top terrain block y at a column (trees and water not counted). */
    public static int overworldHeight(int x, int z) {
        double h = 64
                + 14 * noise(SEED, x, z, 256)
                + 8 * noise(SEED + 1, x, z, 64)
                + 3 * noise(SEED + 2, x, z, 16)
                + 26 * Math.max(0, noise(SEED + 3, x, z, 512));
        return (int) Math.floor(h);
    }

    private static void overworld(ChunkData chunk, DimensionType type, int lx, int lz, int x, int z) {
        int h = overworldHeight(x, z);
        BlockState top = h <= SEA_LEVEL + 1 ? Blocks.SAND.defaultBlockState()
                : h > 100 ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState under = h <= SEA_LEVEL + 1 ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        chunk.setRaw(lx, type.minY(), lz, Blocks.BEDROCK.defaultBlockState());
        for (int y = type.minY() + 1; y < h - 3; y++) chunk.setRaw(lx, y, lz, Blocks.STONE.defaultBlockState());
        for (int y = Math.max(type.minY() + 1, h - 3); y < h; y++) chunk.setRaw(lx, y, lz, under);
        chunk.setRaw(lx, h, lz, top);
        for (int y = h + 1; y < SEA_LEVEL; y++) chunk.setRaw(lx, y, lz, Blocks.WATER.defaultBlockState());
        // Trees: a trunk of 4 logs on grass, leaves two blocks around it; leaves may reach over chunk borders.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                int ox = x + dx;
                int oz = z + dz;
                if (!isTree(ox, oz)) continue;
                int base = overworldHeight(ox, oz);
                int ax = Math.abs(dx);
                int az = Math.abs(dz);
                if (dx == 0 && dz == 0) {
                    for (int y = base + 1; y <= base + 4; y++) chunk.setRaw(lx, y, lz, Blocks.OAK_LOG.defaultBlockState());
                }
                for (int y = base + 3; y <= base + 6; y++) {
                    int radius = y <= base + 4 ? 2 : y == base + 5 ? 1 : 0;
                    boolean corner = ax == 2 && az == 2;
                    if (ax <= radius && az <= radius && !corner && chunk.get(lx, y, lz).isAir()) {
                        chunk.setRaw(lx, y, lz, Blocks.OAK_LEAVES.defaultBlockState());
                    }
                }
            }
        }
    }

    private static boolean isTree(int x, int z) {
        if (hash(SEED + 7, x, z) >= 0.012) return false;
        int h = overworldHeight(x, z);
        return h > SEA_LEVEL + 1 && h <= 100;
    }

    private static void nether(ChunkData chunk, int lx, int lz, int x, int z) {
        int floor = (int) Math.floor(36 + 10 * noise(SEED + 11, x, z, 48) + 4 * noise(SEED + 12, x, z, 12));
        int roof = (int) Math.floor(112 + 6 * noise(SEED + 13, x, z, 32) + 3 * noise(SEED + 14, x, z, 8));
        chunk.setRaw(lx, 0, lz, Blocks.BEDROCK.defaultBlockState());
        for (int y = 1; y <= floor; y++) chunk.setRaw(lx, y, lz, Blocks.NETHERRACK.defaultBlockState());
        for (int y = floor + 1; y <= NETHER_LAVA_LEVEL; y++) chunk.setRaw(lx, y, lz, Blocks.LAVA.defaultBlockState());
        for (int y = roof; y < NETHER_CEILING; y++) chunk.setRaw(lx, y, lz, Blocks.NETHERRACK.defaultBlockState());
        chunk.setRaw(lx, NETHER_CEILING, lz, Blocks.BEDROCK.defaultBlockState());
    }

    private static void end(ChunkData chunk, int lx, int lz, int x, int z) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        double radius = 90 + 15 * noise(SEED + 21, x, z, 64);
        if (distance >= radius) return;
        int top = (int) Math.floor(62 + 3 * noise(SEED + 22, x, z, 16));
        int bottom = top - (int) (4 + 40 * (1 - distance / radius));
        for (int y = Math.max(1, bottom); y <= top; y++) chunk.setRaw(lx, y, lz, Blocks.END_STONE.defaultBlockState());
    }

    /** Smooth value noise in [-1, 1] over a grid of the given cell size. */
    static double noise(long seed, int x, int z, int scale) {
        int gx = Math.floorDiv(x, scale);
        int gz = Math.floorDiv(z, scale);
        double fx = smooth((x - (double) gx * scale) / scale);
        double fz = smooth((z - (double) gz * scale) / scale);
        double a = hash(seed, gx, gz);
        double b = hash(seed, gx + 1, gz);
        double c = hash(seed, gx, gz + 1);
        double d = hash(seed, gx + 1, gz + 1);
        double v = a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
        return v * 2 - 1;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    /** A value in [0, 1) that depends only on the seed and the cell. */
    static double hash(long seed, int x, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }
}
