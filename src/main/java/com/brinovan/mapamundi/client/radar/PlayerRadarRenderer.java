/*
 * Draws players from ClientPlayerRadarCache as face icons with names on the minimap and world map.
 * Each entry point projects block X/Z around the map centre, skips heads outside the minimap shape
 * or the world map rectangle, and passes the rest to drawEntry. drawEntry draws the head through
 * PlayerHeadRenderer, adds an up or down arrow when the player is more than 8 blocks above or
 * below the local player, and places a shortened name above the head. Unlike mobs, every visible
 * player gets a name, with no distance or count limit.
 */
package com.brinovan.mapamundi.client.radar;

import com.brinovan.mapamundi.client.config.ClientMapSettings;
import com.brinovan.mapamundi.radar.PlayerRadarEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public final class PlayerRadarRenderer {
    private static final int MINIMAP_HEAD_SIZE = 8;
    private static final int WORLD_MAP_HEAD_SIZE = 10;
    private static final float MINIMAP_NAME_SCALE = 0.50F;
    private static final float WORLD_MAP_NAME_SCALE = 0.70F;
    private static final int OTHER_PLAYER_BORDER = 0xFFFFFFFF;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int NAME_BACKGROUND = 0xB0000000;
    /**
     * A height difference of exactly 8 blocks still counts as level, so no arrow is drawn.
     */
    private static final double VERTICAL_INDICATOR_THRESHOLD = 8.0D;

    private PlayerRadarRenderer() {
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
        // The layer is passed through, but the player cache does not compare it.
        List<PlayerRadarEntry> entries = ClientPlayerRadarCache.getPlayers(mapId, dimensionId, layer);
        if (entries.isEmpty()) {
            return;
        }

        double centerX = mapX + (mapSize / 2.0D);
        double centerY = mapY + (mapSize / 2.0D);
        ClientMapSettings settings = ClientMapSettings.get();
        // The scissor is set only after the empty-list return, so enable and disable always pair
        // up.
        graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);

        for (PlayerRadarEntry entry : entries) {
            double screenX = centerX + ((entry.blockX() - centerBlockX) / blocksPerScreenPixel);
            double screenY = centerY + ((entry.blockZ() - centerBlockZ) / blocksPerScreenPixel);
            double localX = screenX - mapX;
            double localY = screenY - mapY;
            // The margin is half the head plus 2, which is 6 for the minimap, so the framed head
            // is tested as a whole.
            if (!settings.isInsideShape(localX, localY, mapSize, MINIMAP_HEAD_SIZE / 2.0D + 2.0D)) {
                continue;
            }

            drawEntry(graphics, entry, screenX, screenY, MINIMAP_HEAD_SIZE, MINIMAP_NAME_SCALE, 20);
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
        List<PlayerRadarEntry> entries = ClientPlayerRadarCache.getPlayers(mapId, dimensionId, layer);
        if (entries.isEmpty()) {
            return;
        }

        double centerX = mapLeft + (mapWidth / 2.0D);
        double centerY = mapTop + (mapHeight / 2.0D);
        graphics.enableScissor(mapLeft, mapTop, mapLeft + mapWidth, mapTop + mapHeight);

        for (PlayerRadarEntry entry : entries) {
            double screenX = centerX + ((entry.blockX() - centerBlockX) / blocksPerScreenPixel);
            double screenY = centerY + ((entry.blockZ() - centerBlockZ) / blocksPerScreenPixel);
            // Half of 10 plus 2 gives 7, so a head is kept while any part of its framed square
            // overlaps the map rectangle.
            double half = WORLD_MAP_HEAD_SIZE / 2.0D + 2.0D;
            if (screenX + half < mapLeft || screenX - half >= mapLeft + mapWidth
                    || screenY + half < mapTop || screenY - half >= mapTop + mapHeight) {
                continue;
            }

            drawEntry(graphics, entry, screenX, screenY, WORLD_MAP_HEAD_SIZE, WORLD_MAP_NAME_SCALE, 32);
        }

        graphics.disableScissor();
    }

    private static void drawEntry(
            GuiGraphicsExtractor graphics,
            PlayerRadarEntry entry,
            double centerX,
            double centerY,
            int headSize,
            float nameScale,
            int maximumCharacters
    ) {
        // The head is drawn first, so the arrow and the name paint over it where they overlap.
        PlayerHeadRenderer.drawCentered(graphics, entry.playerId(), centerX, centerY, headSize, OTHER_PLAYER_BORDER);
        int verticalDirection = verticalDirection(entry);
        if (verticalDirection != 0) {
            drawVerticalIndicator(graphics, centerX, centerY, headSize, verticalDirection);
        }
        // The name anchor sits 6 pixels above the head's top edge; for example, a centre of 50
        // with an 8-pixel head gives 40.
        drawName(graphics, entry.playerName(), centerX, centerY - headSize / 2.0D - 6.0D, nameScale, maximumCharacters);
    }

    private static int verticalDirection(PlayerRadarEntry entry) {
        // With no local player there is nothing to compare heights against, so no arrow is drawn.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }

        // Example: an entry at y 80 with the local player at y 70 gives 10 > 8, which returns 1
        // for an up arrow.
        double deltaY = entry.blockY() - player.getY();
        if (Math.abs(deltaY) <= VERTICAL_INDICATOR_THRESHOLD) {
            return 0;
        }
        return deltaY > 0.0D ? 1 : -1;
    }

    private static void drawVerticalIndicator(
            GuiGraphicsExtractor graphics,
            double centerX,
            double centerY,
            int headSize,
            int direction
    ) {
        Font font = Minecraft.getInstance().font;
        String arrow = direction > 0 ? "\u2191" : "\u2193";
        int color = direction > 0 ? 0xFF55FFFF : 0xFFFFAA55;
        // Heads no larger than the minimap size get the smaller arrow; world map heads get 0.60.
        float scale = headSize <= MINIMAP_HEAD_SIZE ? 0.45F : 0.60F;
        graphics.pose().pushMatrix();
        // Anchors the arrow 2 pixels beyond the head's top-right corner.
        graphics.pose().translate(
                (float) (centerX + headSize / 2.0D + 2.0D),
                (float) (centerY - headSize / 2.0D - 2.0D)
        );
        graphics.pose().scale(scale, scale);
        graphics.text(font, arrow, 0, 0, color, true);
        graphics.pose().popMatrix();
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

        // Same truncation as the mob labels: with a limit of 20, a longer name becomes 17
        // characters plus "...".
        String visible = name.length() <= maximumCharacters
                ? name
                : name.substring(0, Math.max(1, maximumCharacters - 3)) + "...";
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(visible);
        int textLeft = -textWidth / 2;

        // Push and pop keep this label's translate and scale from affecting later draws; the
        // background band is in scaled units.
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) centerX, (float) baselineY);
        graphics.pose().scale(scale, scale);
        graphics.fill(textLeft - 2, -1, textLeft + textWidth + 2, 9 + 1, NAME_BACKGROUND);
        graphics.text(font, visible, textLeft, 0, NAME_COLOR, false);
        graphics.pose().popMatrix();
    }
}
