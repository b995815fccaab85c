/*
 * Darkens or lightens a square grid of ARGB map colours from per-cell heights, leaving the heights
 * unchanged. shadeGrid walks the grid row by row (index z * side + x), reads the four neighbour
 * heights through sampleHeight and hands them to applyShade. applyShade turns slope and curvature
 * into one brightness factor and scales the red, green and blue channels by it. Unknown
 * neighbours, and neighbours outside the grid, reuse the centre height, so they add no slope on
 * that side.
 */
package com.brinovan.mapamundi.client.map.v3;

/**
 * Relieve artístico aplicado solo en cliente usando datos de altura del chunk.
 * No modifica la altura real ni los bloques del mundo; simplemente oscurece o
 * aclara píxeles de color según pendiente y curvatura.
 */
public final class ReliefShading {
    /**
     * Ground that rises toward the east darkens by 3.5% per block of east-minus-west difference
     * before scaling, and a drop toward the east lightens by the same rate.
     */
    private static final double DX_FACTOR = 0.035;
    /**
     * The same rule on the z axis, from south minus north, at 2.5% per block.
     */
    private static final double DZ_FACTOR = 0.025;
    private static final double CURVATURE_FACTOR = 0.008;
    private static final double MIN_SHADE = 0.78;
    private static final double MAX_SHADE = 1.24;

    private ReliefShading() {}

    /**
     * All arrays must hold at least side * side entries, and every index of shadedColors is
     * written.
     */
    public static void shadeGrid(int[] baseColors, int[] heights, boolean[] known,
            int side, int[] shadedColors) {
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                int index = z * side + x;
                if (!known[index]) {
                    // An unknown cell always becomes 0, transparent black, whatever its base
                    // colour.
                    shadedColors[index] = 0;
                    continue;
                }

                int center = heights[index];
                int north = sampleHeight(heights, known, side, x, z - 1, center);
                int south = sampleHeight(heights, known, side, x, z + 1, center);
                int west = sampleHeight(heights, known, side, x - 1, z, center);
                int east = sampleHeight(heights, known, side, x + 1, z, center);

                shadedColors[index] = applyShade(baseColors[index], center, north, south, west, east);
            }
        }
    }

    private static int sampleHeight(int[] heights, boolean[] known, int side, int x, int z, int fallback) {
        if (x < 0 || x >= side || z < 0 || z >= side) {
            return fallback;
        }
        int index = z * side + x;
        return known[index] ? heights[index] : fallback;
    }

    private static int applyShade(int argb, int center, int north, int south, int west, int east) {
        int dx = east - west;
        int dz = south - north;
        // A positive value means the centre sits below its neighbours (a hollow), which darkens
        // the cell.
        int laplacian = north + south + west + east - center * 4;
        double slope = Math.abs(dx) + Math.abs(dz);
        // A slope of 18 or more gives 1.0, and a slope of 9 gives 0.5.
        double reliefBoost = Math.min(1.0, slope / 18.0);

        double shade = 1.0
                - (dx * DX_FACTOR)
                - (dz * DZ_FACTOR)
                - (laplacian * CURVATURE_FACTOR);
        // Scales the deviation from 1.0 by 0.65 on flat ground and by up to 1.2 at full relief.
        // For dx=4, dz=0 and laplacian 0: the raw shade is 0.86 and the boost is 4/18≈0.222, so
        // the multiplier is ≈0.772 and the shade becomes ≈0.892.
        shade = 1.0 + (shade - 1.0) * (0.65 + (reliefBoost * 0.55));
        shade = clamp(shade, MIN_SHADE, MAX_SHADE);

        // Alpha passes through unchanged. Each colour channel is capped at 255 because a factor up
        // to 1.24 can push it past the byte range.
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        red = clampChannel((int) Math.round(red * shade));
        green = clampChannel((int) Math.round(green * shade));
        blue = clampChannel((int) Math.round(blue * shade));
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
