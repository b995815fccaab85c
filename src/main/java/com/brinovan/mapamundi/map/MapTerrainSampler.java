/*
 * Turns one world column into a single map pixel: a color plus the height it was taken at.
 * sampleBlock picks a strategy by dimension. Outside the Nether it starts at the top block from
 * the WORLD_SURFACE heightmap, goes down a few blocks until a block has a map color, and tints
 * water over the floor beneath it by depth. In the Nether it searches a short window around the
 * caller's reference Y for a fluid, or for a solid floor with two passable blocks above it. Every
 * block lookup overwrites the mutable positions in the caller's SamplingContext, and a column with
 * no usable color comes back as PixelSample.empty().
 */
package com.brinovan.mapamundi.map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class MapTerrainSampler {
    public static final int BLOCKS_PER_PIXEL = 1;
    /**
     * A reference Y above this value yields an empty sample, and no Nether position above it is
     * ever inspected.
     */
    public static final int NETHER_MAX_CAPTURE_Y = 89;

    /**
     * The depth loops run from 0 to this value inclusive, so each search checks at most 13 blocks.
     */
    private static final int MAX_COLOR_SEARCH_DEPTH = 12;
    /**
     * Together with NETHER_SEARCH_UP, bounds the Nether search window relative to the capped
     * reference Y.
     */
    private static final int NETHER_SEARCH_DOWN = 24;
    private static final int NETHER_SEARCH_UP = 8;

    private MapTerrainSampler() {
    }

    public static PixelSample sampleBlock(
            ServerLevel level,
            int blockX,
            int blockZ,
            int referenceY,
            SamplingContext context
    ) {
        if (level.dimension().equals(Level.NETHER)) {
            return sampleNetherBlock(level, blockX, blockZ, referenceY, context);
        }

        return sampleSurfaceBlock(level, blockX, blockZ, context);
    }

    private static PixelSample sampleSurfaceBlock(
            ServerLevel level,
            int blockX,
            int blockZ,
            SamplingContext context
    ) {
        // The heightmap gives the Y just above the highest block, so subtracting 1 gives the top
        // block itself; an empty column lands below the minimum build Y and returns empty.
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - 1;
        if (surfaceY < minBuildY(level)) {
            return PixelSample.empty();
        }

        context.primary.set(blockX, surfaceY, blockZ);
        BlockState surfaceState = level.getBlockState(context.primary);

        // A water top block takes the blended path, so water is never searched through by the
        // plain depth loop below.
        if (surfaceState.getFluidState().is(FluidTags.WATER)) {
            return sampleWaterSurface(level, blockX, blockZ, surfaceY, surfaceState, context);
        }

        MapColor mapColor = MapColor.NONE;
        int colorY = surfaceY;

        // Walks down from the top block until a block has a map color. For example, with surfaceY
        // 70 and an uncolored top block, it checks 69, 68 and so on down to 58, and stops early at
        // the build floor.
        for (int depth = 0; depth <= MAX_COLOR_SEARCH_DEPTH; depth++) {
            int candidateY = surfaceY - depth;
            if (candidateY < minBuildY(level)) {
                break;
            }

            context.primary.set(blockX, candidateY, blockZ);
            BlockState state = level.getBlockState(context.primary);
            mapColor = state.getMapColor(level, context.primary);
            if (mapColor != MapColor.NONE) {
                colorY = candidateY;
                break;
            }
        }

        if (mapColor == MapColor.NONE) {
            return PixelSample.empty();
        }

        // The height recorded is the colored block's Y, not the heightmap top.
        return PixelSample.of(mapColor.col, (short) colorY);
    }

    private static PixelSample sampleWaterSurface(
            ServerLevel level,
            int blockX,
            int blockZ,
            int surfaceY,
            BlockState surfaceState,
            SamplingContext context
    ) {
        MapColor waterColor = surfaceState.getMapColor(level, context.primary);
        // When the floor is missing or not strictly below the water surface, the plain water color
        // is used at the surface height.
        int oceanFloorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, blockX, blockZ) - 1;
        if (oceanFloorY < minBuildY(level) || oceanFloorY >= surfaceY) {
            if (waterColor == MapColor.NONE) {
                return PixelSample.empty();
            }

            return PixelSample.of(waterColor.col, (short) surfaceY);
        }

        MapColor floorColor = MapColor.NONE;
        int floorColorY = oceanFloorY;

        // Water blocks are skipped with continue, but they still count toward the 13-block depth
        // limit.
        for (int depth = 0; depth <= MAX_COLOR_SEARCH_DEPTH; depth++) {
            int candidateY = oceanFloorY - depth;
            if (candidateY < minBuildY(level)) {
                break;
            }

            context.primary.set(blockX, candidateY, blockZ);
            BlockState state = level.getBlockState(context.primary);
            if (state.getFluidState().is(FluidTags.WATER)) {
                continue;
            }

            floorColor = state.getMapColor(level, context.primary);
            if (floorColor != MapColor.NONE) {
                floorColorY = candidateY;
                break;
            }
        }

        if (floorColor == MapColor.NONE) {
            if (waterColor == MapColor.NONE) {
                return PixelSample.empty();
            }

            return PixelSample.of(waterColor.col, (short) surfaceY);
        }

        // Uncolored water leaves the floor color unblended. The height stays at the water surface
        // in every water case.
        if (waterColor == MapColor.NONE) {
            return PixelSample.of(floorColor.col, (short) surfaceY);
        }

        // Depth is measured to the colored floor block and is at least 1. Example: surface 62 and
        // floor 55 give depth 7, so the alpha is 88 + min(48, 6*3) = 106.
        int waterDepth = Math.max(1, surfaceY - floorColorY);
        int overlayAlpha = waterOverlayAlpha(waterDepth);
        int blendedColor = blendRgb(floorColor.col, waterColor.col, overlayAlpha);
        return PixelSample.of(blendedColor, (short) surfaceY);
    }

    // Deeper water makes the overlay more opaque, capped at 88 + 48.
    private static int waterOverlayAlpha(int waterDepth) {
        // Depth 1 gives 88, and each further block adds 3 until depth 17 reaches 136.
        int depthContribution = Math.min(48, Math.max(0, waterDepth - 1) * 3);
        return 88 + depthContribution;
    }

    /**
     * Alpha is the overlay's weight out of 255, and adding 127 rounds to the nearest value.
     * Example: a base red of 0 under an overlay red of 255 at alpha 106 gives (27030 + 127) / 255
     * = 106. The output alpha byte is always 0xFF.
     */
    private static int blendRgb(int baseColor, int overlayColor, int alpha) {
        int inverseAlpha = 255 - alpha;

        int baseRed = (baseColor >>> 16) & 0xFF;
        int baseGreen = (baseColor >>> 8) & 0xFF;
        int baseBlue = baseColor & 0xFF;

        int overlayRed = (overlayColor >>> 16) & 0xFF;
        int overlayGreen = (overlayColor >>> 8) & 0xFF;
        int overlayBlue = overlayColor & 0xFF;

        int red = (baseRed * inverseAlpha + overlayRed * alpha + 127) / 255;
        int green = (baseGreen * inverseAlpha + overlayGreen * alpha + 127) / 255;
        int blue = (baseBlue * inverseAlpha + overlayBlue * alpha + 127) / 255;

        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int minBuildY(ServerLevel level) {
        return level.dimensionType().minY();
    }

    private static int maxBuildYExclusive(ServerLevel level) {
        return level.dimensionType().minY() + level.dimensionType().height();
    }

    private static PixelSample sampleNetherBlock(
            ServerLevel level,
            int blockX,
            int blockZ,
            int referenceY,
            SamplingContext context
    ) {
        // After this check the reference is at most 89, so the later Math.min only repeats the
        // bound.
        if (referenceY > NETHER_MAX_CAPTURE_Y) {
            return PixelSample.empty();
        }

        int cappedReferenceY = Math.min(referenceY, NETHER_MAX_CAPTURE_Y);
        int minimumY = Math.max(minBuildY(level), cappedReferenceY - NETHER_SEARCH_DOWN);
        // Capping at the exclusive build top minus 3 keeps the two headroom positions y+1 and y+2
        // inside the build height. Example: reference 64 with build floor 0 gives the window 40 to
        // 72 when the build top allows it.
        int maximumY = Math.min(
                NETHER_MAX_CAPTURE_Y,
                Math.min(maxBuildYExclusive(level) - 3, cappedReferenceY + NETHER_SEARCH_UP)
        );
        int startingY = Math.max(minimumY, Math.min(maximumY, cappedReferenceY));

        ColumnSample column = findNetherColumn(level, blockX, blockZ, startingY, minimumY, maximumY, context);
        if (!column.hasColor()) {
            return PixelSample.empty();
        }

        return PixelSample.of(column.rgbColor(), (short) column.surfaceY());
    }

    private static ColumnSample findNetherColumn(
            ServerLevel level,
            int blockX,
            int blockZ,
            int startingY,
            int minimumY,
            int maximumY,
            SamplingContext context
    ) {
        // Searches down from the start first and then upward above it. The first hit wins, so a
        // floor at or below the reference beats one above it.
        for (int y = startingY; y >= minimumY; y--) {
            ColumnSample sample = inspectNetherPosition(level, blockX, y, blockZ, context);
            if (sample.hasColor()) {
                return sample;
            }
        }

        for (int y = startingY + 1; y <= maximumY; y++) {
            ColumnSample sample = inspectNetherPosition(level, blockX, y, blockZ, context);
            if (sample.hasColor()) {
                return sample;
            }
        }

        return ColumnSample.empty();
    }

    private static ColumnSample inspectNetherPosition(
            ServerLevel level,
            int blockX,
            int y,
            int blockZ,
            SamplingContext context
    ) {
        if (y > NETHER_MAX_CAPTURE_Y) {
            return ColumnSample.empty();
        }

        context.primary.set(blockX, y, blockZ);
        BlockState state = level.getBlockState(context.primary);

        // A fluid block with a map color is accepted right away, without the headroom check that
        // solid blocks need.
        if (!state.getFluidState().isEmpty()) {
            MapColor fluidColor = state.getMapColor(level, context.primary);
            if (fluidColor != MapColor.NONE) {
                return ColumnSample.of(fluidColor.col, y);
            }
        }

        // Air and blocks with no collision shape can never be floor.
        if (state.isAir() || state.getCollisionShape(level, context.primary).isEmpty()) {
            return ColumnSample.empty();
        }

        // A solid block only counts as floor when two passable blocks sit above it.
        context.aboveOne.set(blockX, y + 1, blockZ);
        context.aboveTwo.set(blockX, y + 2, blockZ);
        if (!isPassableAirSpace(level, context.aboveOne) || !isPassableAirSpace(level, context.aboveTwo)) {
            return ColumnSample.empty();
        }

        MapColor mapColor = state.getMapColor(level, context.primary);
        if (mapColor == MapColor.NONE) {
            return ColumnSample.empty();
        }

        return ColumnSample.of(mapColor.col, y);
    }

    /**
     * Passable means holding no fluid and having an empty collision shape.
     */
    private static boolean isPassableAirSpace(ServerLevel level, BlockPos.MutableBlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Callers must check hasColor, because empty() carries a color of 0 and a height of 0.
     */
    public record PixelSample(boolean hasColor, int argbColor, short surfaceHeight) {
        public static PixelSample empty() {
            return new PixelSample(false, 0, (short) 0);
        }

        public static PixelSample of(int argbColor, short surfaceHeight) {
            return new PixelSample(true, argbColor, surfaceHeight);
        }
    }

    private record ColumnSample(boolean hasColor, int rgbColor, int surfaceY) {
        private static ColumnSample empty() {
            return new ColumnSample(false, 0, 0);
        }

        private static ColumnSample of(int rgbColor, int surfaceY) {
            return new ColumnSample(true, rgbColor, surfaceY);
        }
    }

    /**
     * Holds three reusable positions that the sampler overwrites on every lookup. The fields are
     * private, so only the sampler touches them.
     */
    public static final class SamplingContext {
        private final BlockPos.MutableBlockPos primary = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos aboveOne = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos aboveTwo = new BlockPos.MutableBlockPos();
    }
}
