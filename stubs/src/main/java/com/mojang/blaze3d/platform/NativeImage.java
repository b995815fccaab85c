// Stand-in for the game's NativeImage: a CPU pixel array. Pixels are ints in the 0xAARRGGBB order the mod writes.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // The clear flag is ignored: a Java array always starts zeroed, whereas the game leaves
        // native memory uncleared when clear is false.
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) {
        checkBounds(x, y);
        pixels[y * width + x] = color;
    }

    /** A snapshot of the pixels as an ARGB image. */
    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, requirePixels(), 0, width);
        return image;
    }

    private int[] requirePixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private void checkBounds(int x, int y) {
        requirePixels();
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(
                    "(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
