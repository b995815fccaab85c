/*
 * Draws cached mobs as small bordered squares on the minimap and on the full world map. Both entry
 * points fetch interpolated entries from ClientMobRadarCache for the given map, dimension and
 * layer. Each entry's block X/Z is projected around the map centre, entries outside the visible
 * area are skipped, and the rest go to drawEntry. Names appear only for mobs within a fixed block
 * distance of the centre, up to a per-map cap taken in cache order. Drawing is wrapped in a
 * scissor rectangle so nothing spills past the map.
 */
package com.brinovan.mapamundi.client.radar;

import com.brinovan.mapamundi.client.config.ClientMapSettings;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class MobRadarRenderer {
    private static final int MINIMAP_POINT_SIZE = 2;
    private static final int WORLD_MAP_POINT_SIZE = 2;
    private static final float MINIMAP_NAME_SCALE = 0.40F;
    private static final float WORLD_MAP_NAME_SCALE = 0.40F;
    /**
     * Name ranges in blocks from the map centre; they are compared squared to avoid a square root.
     */
    private static final double MINIMAP_NAME_DISTANCE_BLOCKS = 24.0D;
    private static final double WORLD_MAP_NAME_DISTANCE_BLOCKS = 96.0D;
    /**
     * Only the first qualifying mobs in list order, up to these caps, get names; later ones are
     * drawn as bare squares.
     */
    private static final int MAX_MINIMAP_NAMES = 24;
    private static final int MAX_WORLD_MAP_NAMES = 64;

    /**
     * Hostility alone picks the fill and border pair in drawEntry.
     */
    private static final int PASSIVE_COLOR = 0xFFFFFFFF;
    private static final int PASSIVE_BORDER = 0xFF4A4A4A;
    private static final int HOSTILE_COLOR = 0xFFFF3A32;
    private static final int HOSTILE_BORDER = 0xFF5A0804;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int NAME_BACKGROUND = 0xB0000000;

    private MobRadarRenderer() {
    }

    public static void drawMinimap(
            GuiGraphicsExtractor graphics,
            long mapId,
            String dimensionId,
            int layer,
            int mapX,
            int mapY,
            int mapSize,
            double centerBlockX,
            double centerBlockZ,
            double blocksPerScreenPixel
    ) {
        List<ClientMobRadarCache.RenderEntry> entries = ClientMobRadarCache.getMobs(mapId, dimensionId, layer);
        if (entries.isEmpty()) {
            return;
        }

        // Screen position is centre + block offset / blocksPerScreenPixel, with block Z on the
        // screen's vertical axis. Example: mapX 10 and size 100 give centre 60, so a mob 20 blocks
        // east at 2 blocks per pixel lands at x 70.
        double centerX = mapX + (mapSize / 2.0D);
        double centerY = mapY + (mapSize / 2.0D);
        double nameDistanceSquared = MINIMAP_NAME_DISTANCE_BLOCKS * MINIMAP_NAME_DISTANCE_BLOCKS;
        int namesDrawn = 0;

        ClientMapSettings settings = ClientMapSettings.get();
        // The early return for an empty list comes before this, so enableScissor is always paired
        // with the disableScissor after the loop.
        graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
        for (ClientMobRadarCache.RenderEntry entry : entries) {
            double deltaBlockX = entry.blockX() - centerBlockX;
            double deltaBlockZ = entry.blockZ() - centerBlockZ;
            double screenX = centerX + (deltaBlockX / blocksPerScreenPixel);
            double screenY = centerY + (deltaBlockZ / blocksPerScreenPixel);
            double localX = screenX - mapX;
            double localY = screenY - mapY;

            // The minimap's shape test is delegated to ClientMapSettings, which is given the point
            // size.
            if (!settings.isInsideShape(localX, localY, mapSize, MINIMAP_POINT_SIZE)) {
                continue;
            }

            // Distance is in blocks, not pixels, so the set of named mobs does not change with
            // zoom. Example: an offset of (20, 10) gives 500 ≤ 576, so the mob is named.
            boolean drawName = namesDrawn < MAX_MINIMAP_NAMES
                    && deltaBlockX * deltaBlockX + deltaBlockZ * deltaBlockZ <= nameDistanceSquared;
            if (drawName) {
                namesDrawn++;
            }

            drawEntry(graphics, entry, screenX, screenY, MINIMAP_POINT_SIZE, MINIMAP_NAME_SCALE, 18, drawName);
        }
        graphics.disableScissor();
    }

    public static void drawWorldMap(
            GuiGraphicsExtractor graphics,
            long mapId,
            String dimensionId,
            int layer,
            int mapLeft,
            int mapTop,
            int mapWidth,
            int mapHeight,
            double centerBlockX,
            double centerBlockZ,
            double blocksPerScreenPixel
    ) {
        List<ClientMobRadarCache.RenderEntry> entries = ClientMobRadarCache.getMobs(mapId, dimensionId, layer);
        if (entries.isEmpty()) {
            return;
        }

        double centerX = mapLeft + (mapWidth / 2.0D);
        double centerY = mapTop + (mapHeight / 2.0D);
        double nameDistanceSquared = WORLD_MAP_NAME_DISTANCE_BLOCKS * WORLD_MAP_NAME_DISTANCE_BLOCKS;
        int namesDrawn = 0;

        graphics.enableScissor(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight);
        for (ClientMobRadarCache.RenderEntry entry : entries) {
            double deltaBlockX = entry.blockX() - centerBlockX;
            double deltaBlockZ = entry.blockZ() - centerBlockZ;
            double screenX = centerX + (deltaBlockX / blocksPerScreenPixel);
            double screenY = centerY + (deltaBlockZ / blocksPerScreenPixel);

            // A point is kept if any part of its 2-pixel square overlaps the map rectangle.
            double half = WORLD_MAP_POINT_SIZE / 2.0D;
            if (screenX + half < mapLeft || screenX - half >= mapLeft + mapWidth
                    || screenY + half < mapTop || screenY - half >= mapTop + mapHeight) {
                continue;
            }

            boolean drawName = namesDrawn < MAX_WORLD_MAP_NAMES
                    && deltaBlockX * deltaBlockX + deltaBlockZ * deltaBlockZ <= nameDistanceSquared;
            if (drawName) {
                namesDrawn++;
            }

            drawEntry(graphics, entry, screenX, screenY, WORLD_MAP_POINT_SIZE, WORLD_MAP_NAME_SCALE, 28, drawName);
        }
        graphics.disableScissor();
    }

    private static void drawEntry(
            GuiGraphicsExtractor graphics,
            ClientMobRadarCache.RenderEntry entry,
            double centerX,
            double centerY,
            int pointSize,
            float nameScale,
            int maximumCharacters,
            boolean drawName
    ) {
        // Rounding the centre to a top-left corner, for example 70.4 with size 2, gives left 69
        // and a square from 69 to 71, with the border from 68 to 72.
        int left = (int) Math.round(centerX - (pointSize / 2.0D));
        int top = (int) Math.round(centerY - (pointSize / 2.0D));
        int borderColor = entry.hostile() ? HOSTILE_BORDER : PASSIVE_BORDER;
        int fillColor = entry.hostile() ? HOSTILE_COLOR : PASSIVE_COLOR;
        // The border is a square one pixel larger on each side, drawn first so the fill covers its
        // middle.
        graphics.fill(left - 1, top - 1, left + pointSize + 1, top + pointSize + 1, borderColor);
        graphics.fill(left, top, left + pointSize, top + pointSize, fillColor);

        if (!drawName) {
            return;
        }

        // The label's vertical anchor sits 3 pixels above the top of the square.
        drawName(graphics, entry.displayName(), centerX, top - 3.0D, nameScale, maximumCharacters);
    }

    private static void drawName(
            GuiGraphicsExtractor graphics,
            String name,
            double centerX,
            double baselineY,
            float scale,
            int maximumCharacters
    ) {
        if (name == null || name.isBlank()) {
            return;
        }

        // Long names are cut to maximumCharacters − 3 characters plus "...". With a limit of 18
        // this gives 15 + 3 characters. Math.max keeps at least one character for limits under 4.
        String visible = name.length() <= maximumCharacters
                ? name
                : name.substring(0, Math.max(1, maximumCharacters - 3)) + "...";
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(visible);
        // A negative half-width centres the text on the translated origin.
        int textLeft = -textWidth / 2;

        // Push and pop confine the translate and scale to this label. The background spans from −1
        // to 10 vertically and 2 units past the text on each side, all in scaled units.
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) centerX, (float) baselineY);
        graphics.pose().scale(scale, scale);
        graphics.fill(textLeft - 2, -1, textLeft + textWidth + 2, 9 + 1, NAME_BACKGROUND);
        graphics.text(font, visible, textLeft, 0, NAME_COLOR, false);
        graphics.pose().popMatrix();
    }
}
