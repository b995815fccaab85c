// Stand-in for the game's DynamicTexture: a NativeImage the code paints; upload() makes the pixels visible to blit.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean clear) {
        this.label = label;
        this.pixels = new NativeImage(width, height, clear);
        this.uploaded = null;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels != null && !closed) {
            uploaded = pixels.toBufferedImage();
        }
    }

    @Override
    public void close() {
        super.close();
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
