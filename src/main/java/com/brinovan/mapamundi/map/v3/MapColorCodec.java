/*
 * Converts colors between 32-bit ARGB and 16-bit RGB565, and averages RGB565 samples by expanding
 * them to 8 bits per channel, averaging, then repacking.
 */
package com.brinovan.mapamundi.map.v3;

public final class MapColorCodec {

    private MapColorCodec() {
    }

    /**
     * Convierte ARGB8888 a RGB565, descartando el canal alfa.
     */
    public static short argbToRgb565(int argb) {
        int red = (argb >>> 16) & 0xff;
        int green = (argb >>> 8) & 0xff;
        int blue = argb & 0xff;

        // Keeps the top 5, 6 and 5 bits of each channel: 0xFFFF8040 gives 31 << 11 | 32 << 5 | 8 =
        // 0xFC08.
        int packed = ((red >>> 3) << 11)
                | ((green >>> 2) << 5)
                | (blue >>> 3);
        return (short) packed;
    }

    public static int rgb565ToArgb(short packedColor) {
        int packed = packedColor & 0xffff;

        int red5 = (packed >>> 11) & 0x1f;
        int green6 = (packed >>> 5) & 0x3f;
        int blue5 = packed & 0x1f;

        // Copies the high bits into the low ones so the full 0..255 range is reached: red 31
        // becomes 255, green 32 becomes 130, and 0xFC08 returns 0xFFFF8242.
        int red = (red5 << 3) | (red5 >>> 2);
        int green = (green6 << 2) | (green6 >>> 4);
        int blue = (blue5 << 3) | (blue5 >>> 2);

        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Promedia unicamente las muestras conocidas de una region; devuelve 0 si no hay ninguna.
     */
    public static short averageRgb565(short[] colors, boolean[] known, int offset, int stride, int width, int height) {
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        int count = 0;
        for (int z = 0; z < height; z++) {
            int row = offset + z * stride;
            for (int x = 0; x < width; x++) {
                int index = row + x;
                // Indexes are offset + z * stride + x, so a sub-rectangle of a wider array can be
                // averaged. Unknown cells add nothing to the sums or the count, and integer
                // division truncates each channel mean.
                if (!known[index]) continue;
                int argb = rgb565ToArgb(colors[index]);
                red += (argb >>> 16) & 0xff;
                green += (argb >>> 8) & 0xff;
                blue += argb & 0xff;
                count++;
            }
        }
        // With no known cell the result is 0, the same value as packed black.
        if (count == 0) return 0;
        int argb = 0xff000000
                | ((int) (red / count) << 16)
                | ((int) (green / count) << 8)
                | (int) (blue / count);
        return argbToRgb565(argb);
    }
}
