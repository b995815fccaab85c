// Stand-in for the game's level chunk: the block states of one 16x16 column of a level, with its heightmaps.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkData {
    private static final Heightmap.Types[] TYPES = Heightmap.Types.values();
    private final int minY;
    private final int height;
    private final short[] states;
    /** Per heightmap type and column: one above the highest matching block, or minY. */
    private final int[][] heights = new int[TYPES.length][256];

    public ChunkData(int minY, int height) {
        this.minY = minY;
        this.height = height;
        this.states = new short[16 * 16 * height];
        short air = (short) Blocks.AIR.defaultBlockState().id();
        if (air != 0) java.util.Arrays.fill(states, air);
        for (int[] h : heights) java.util.Arrays.fill(h, minY);
    }

    private int index(int lx, int y, int lz) {
        return ((y - minY) * 16 + lz) * 16 + lx;
    }

    public boolean inside(int y) { return y >= minY && y < minY + height; }

    public BlockState get(int lx, int y, int lz) {
        if (!inside(y)) return Blocks.AIR.defaultBlockState();
        return BlockState.byId(states[index(lx & 15, y, lz & 15)]);
    }

    /** Sets a state without heightmap upkeep (generation); call {@link #recomputeHeights()} afterwards. */
    public void setRaw(int lx, int y, int lz, BlockState state) {
        if (inside(y)) states[index(lx & 15, y, lz & 15)] = (short) state.id();
    }

    /** Sets a state and keeps the heightmaps right; returns the previous state. */
    public BlockState set(int lx, int y, int lz, BlockState state) {
        lx &= 15;
        lz &= 15;
        BlockState old = get(lx, y, lz);
        if (!inside(y)) return old;
        states[index(lx, y, lz)] = (short) state.id();
        int column = lz * 16 + lx;
        for (Heightmap.Types type : TYPES) {
            int[] h = heights[type.ordinal()];
            if (type.isOpaque().test(state)) {
                if (y + 1 > h[column]) h[column] = y + 1;
            } else if (y + 1 == h[column]) {
                h[column] = scanDown(type, lx, y - 1, lz);
            }
        }
        return old;
    }

    public int getHeight(Heightmap.Types type, int lx, int lz) {
        return heights[type.ordinal()][(lz & 15) * 16 + (lx & 15)];
    }

    public void recomputeHeights() {
        for (Heightmap.Types type : TYPES) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    heights[type.ordinal()][lz * 16 + lx] = scanDown(type, lx, minY + height - 1, lz);
                }
            }
        }
    }

    private int scanDown(Heightmap.Types type, int lx, int fromY, int lz) {
        for (int y = fromY; y >= minY; y--) {
            if (type.isOpaque().test(get(lx, y, lz))) return y + 1;
        }
        return minY;
    }
}
