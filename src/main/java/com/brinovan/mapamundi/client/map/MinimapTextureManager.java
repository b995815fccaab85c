/*
 * Keeps one square dynamic texture holding the minimap image and blits it to the GUI. draw
 * rebuilds the pixels from ClientMapDataCache only when the map id, dimension, layer, centre
 * block, cache revision or shape differ from the last rebuild, then draws with an alpha taken from
 * the opacity percent. drawEmpty instead fills the shape with a flat colour. Both call
 * ensureTexture first, which recreates the texture on a size change, drops the shape mask and
 * clears the cache keys. The shape mask is cached per size and shape and marks which pixels lie
 * inside the visible outline.
 */
package com.brinovan.mapamundi.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.brinovan.mapamundi.client.config.ClientMapSettings;
import com.brinovan.mapamundi.client.map.v3.ClientMapDataCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class MinimapTextureManager {
    /**
     * One world block maps to one texture pixel, and ClientMapSync passes the same value with its
     * requests.
     */
    public static final double BLOCKS_PER_SCREEN_PIXEL = 1.0D;

    private static DynamicTexture texture;
    private static Identifier textureLocation;
    private static int textureSize;

    /**
     * These keys record what the texture currently shows; -1 and MIN_VALUE force a rebuild, and
     * drawEmpty stores Long.MIN_VALUE in lastMapId to mark empty content.
     */
    private static long lastMapId = -1L;
    private static String lastDimensionId = "";
    private static int lastLayer = Integer.MIN_VALUE;
    private static int lastCenterBlockX = Integer.MIN_VALUE;
    private static int lastCenterBlockZ = Integer.MIN_VALUE;
    private static int lastCacheRevision = Integer.MIN_VALUE;
    private static ClientMapSettings.MinimapShape lastShape;

    /**
     * Stored row-major at index y * size + x, true where the pixel lies inside the minimap
     * outline.
     */
    private static boolean[] shapeMask;
    private static int shapeMaskSize = -1;
    private static ClientMapSettings.MinimapShape shapeMaskShape;

    private MinimapTextureManager() {
    }

    public static void draw(
            GuiGraphicsExtractor graphics,
            int drawX,
            int drawY,
            int requestedSize,
            int opacityPercent,
            ClientMapSettings.MinimapShape shape,
            long mapId,
            String dimensionId,
            int layer,
            int centerBlockX,
            int centerBlockZ) {
        ensureTexture(requestedSize);
        int cacheRevision = ClientMapDataCache.getRevision();
        boolean needsUpdate = mapId != lastMapId
                || !dimensionId.equals(lastDimensionId)
                || layer != lastLayer
                || centerBlockX != lastCenterBlockX
                || centerBlockZ != lastCenterBlockZ
                || cacheRevision != lastCacheRevision
                || shape != lastShape;

        if (needsUpdate) {
            rebuildTexture(mapId, dimensionId, layer, centerBlockX, centerBlockZ, cacheRevision, shape);
        }

        // The opacity is scaled to 0..255, so 50 percent gives 50 * 255 / 100 = 127; white RGB in
        // the tint leaves the texture colours unchanged and only its alpha varies.
        int alpha = Math.max(0, Math.min(255, opacityPercent * 255 / 100));
        int tint = (alpha << 24) | 0x00FFFFFF;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                textureLocation,
                drawX,
                drawY,
                0.0F,
                0.0F,
                textureSize,
                textureSize,
                textureSize,
                textureSize,
                tint);
    }

    public static void drawEmpty(GuiGraphicsExtractor graphics, int drawX, int drawY, int requestedSize, int opacityPercent, ClientMapSettings.MinimapShape shape) {
        ensureTexture(requestedSize);
        // The fill is skipped when the texture is already empty with this shape, so repeated calls
        // only blit.
        if (lastMapId != Long.MIN_VALUE || shape != lastShape) {
            NativeImage pixels = texture.getPixels();
            // Without a pixel buffer the fill is skipped, but the keys below are still set.
            if (pixels != null) {
                ensureShapeMask(shape);
                for (int imageY = 0; imageY < textureSize; imageY++) {
                    int row = imageY * textureSize;
                    for (int imageX = 0; imageX < textureSize; imageX++) {
                        boolean inside = shapeMask[row + imageX];
                        pixels.setPixel(imageX, imageY, inside ? 0xFF101314 : 0x00000000);
                    }
                }
                texture.upload();
            }
            // A lastMapId that no real map id matches makes the next draw call see a mismatch and
            // rebuild.
            lastMapId = Long.MIN_VALUE;
            lastDimensionId = "";
            lastLayer = Integer.MIN_VALUE;
            lastCenterBlockX = Integer.MIN_VALUE;
            lastCenterBlockZ = Integer.MIN_VALUE;
            lastCacheRevision = Integer.MIN_VALUE;
            lastShape = shape;
        }
        int alpha = Math.max(0, Math.min(255, opacityPercent * 255 / 100));
        int tint = (alpha << 24) | 0x00FFFFFF;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                textureLocation,
                drawX,
                drawY,
                0.0F,
                0.0F,
                textureSize,
                textureSize,
                textureSize,
                textureSize,
                tint);
    }

    private static void ensureTexture(int requestedSize) {
        // The existing texture is reused whenever the size is unchanged.
        if (texture != null && textureLocation != null && textureSize == requestedSize) {
            return;
        }

        if (texture != null) {
            texture.close();
        }

        textureSize = requestedSize;
        // The mask is tied to the texture size, so it is dropped here and rebuilt on demand.
        shapeMask = null;
        shapeMaskSize = -1;
        shapeMaskShape = null;
        texture = new DynamicTexture("mapamundi/minimap_v3", textureSize, textureSize, true);
        textureLocation = Identifier.fromNamespaceAndPath("mapamundi", "minimap_v3");
        // Each new texture is registered under the same identifier, so blit always uses the
        // current one.
        Minecraft.getInstance().getTextureManager().register(textureLocation, texture);
        // Clearing the keys makes the first draw after recreation rebuild the pixels.
        resetCacheKeys();
    }

    private static void rebuildTexture(
            long mapId,
            String dimensionId,
            int layer,
            int centerBlockX,
            int centerBlockZ,
            int cacheRevision,
            ClientMapSettings.MinimapShape shape) {
        NativeImage pixels = texture.getPixels();
        // Returning before the keys are updated means the next frame tries the rebuild again.
        if (pixels == null) {
            return;
        }

        ensureShapeMask(shape);

        // The centre block lands on pixel half: with size 128 and centre X 1000, the first block
        // is 936 and pixel 64 shows 1000.
        int half = textureSize / 2;
        int firstBlockX = centerBlockX - half;
        int firstBlockZ = centerBlockZ - half;
        for (int imageY = 0; imageY < textureSize; imageY++) {
            int worldBlockZ = firstBlockZ + imageY;
            int row = imageY * textureSize;
            for (int imageX = 0; imageX < textureSize; imageX++) {
                // Pixels outside the shape are made transparent and never sampled.
                if (!shapeMask[row + imageX]) {
                    pixels.setPixel(imageX, imageY, 0x00000000);
                    continue;
                }

                int worldBlockX = firstBlockX + imageX;
                int argb = ClientMapDataCache.sampleArgb(worldBlockX, worldBlockZ, BLOCKS_PER_SCREEN_PIXEL);
                pixels.setPixel(imageX, imageY, argb);
            }
        }

        texture.upload();
        // The keys are saved only after a successful upload, so they match what is on the GPU.
        lastMapId = mapId;
        lastDimensionId = dimensionId;
        lastLayer = layer;
        lastCenterBlockX = centerBlockX;
        lastCenterBlockZ = centerBlockZ;
        lastCacheRevision = cacheRevision;
        lastShape = shape;
    }

    private static void ensureShapeMask(ClientMapSettings.MinimapShape shape) {
        if (shapeMask != null && shapeMaskSize == textureSize && shapeMaskShape == shape) {
            return;
        }

        ClientMapSettings settings = ClientMapSettings.get();
        shapeMask = new boolean[textureSize * textureSize];
        shapeMaskSize = textureSize;
        shapeMaskShape = shape;
        for (int imageY = 0; imageY < textureSize; imageY++) {
            int row = imageY * textureSize;
            for (int imageX = 0; imageX < textureSize; imageX++) {
                // Adding 0.5 tests each pixel at its centre, using the shape rules held by
                // ClientMapSettings.
                shapeMask[row + imageX] = settings.isInsideShape(imageX + 0.5D, imageY + 0.5D, textureSize, 0.0D);
            }
        }
    }

    private static void resetCacheKeys() {
        lastMapId = -1L;
        lastDimensionId = "";
        lastLayer = Integer.MIN_VALUE;
        lastCenterBlockX = Integer.MIN_VALUE;
        lastCenterBlockZ = Integer.MIN_VALUE;
        lastCacheRevision = Integer.MIN_VALUE;
        lastShape = null;
    }
}
