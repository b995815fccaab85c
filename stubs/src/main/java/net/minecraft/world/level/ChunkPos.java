// Stand-in for the game's ChunkPos: a 16x16 column of the world, with packing helpers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return ((long) z << 32) | (x & 0xffffffffL); }
    public static int getX(long packed) { return (int) packed; }
    public static int getZ(long packed) { return (int) (packed >>> 32); }

    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
}
