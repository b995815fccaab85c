// Stand-in for the game's ChunkPos: a 16x16 column of the world, with packing helpers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return ((long) z << 32) | (x & 0xffffffffL); }
}
