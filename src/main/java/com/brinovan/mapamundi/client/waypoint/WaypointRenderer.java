/*
 * Places waypoint, destination and temporary-ping markers on the minimap and the world map, and
 * finds the waypoint under the mouse. Each position is projected the same way: the map's screen
 * centre plus the block offset from the centre block, divided by blocks per pixel. A marker
 * outside the visible area is pulled back toward the centre and drawn smaller. On the minimap it
 * is moved by binary search against the configured shape, and on the world map by a ray hitting an
 * inset rectangle. Both draw methods turn on scissoring for the map bounds before drawing and turn
 * it off afterwards. Waypoints come from ClientWaypointCache, the destination from
 * ClientWaypointDestination and pings from ClientTemporaryPingCache.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.client.config.ClientMapSettings;
import com.brinovan.mapamundi.client.ping.ClientTemporaryPingCache;
import com.brinovan.mapamundi.ping.TemporaryPingData;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class WaypointRenderer {
    /**
     * Edge markers, those pulled to the border, use half of the normal icon size on both maps.
     */
    private static final int MINIMAP_ICON_SIZE = 8;
    private static final int MINIMAP_EDGE_ICON_SIZE = 4;
    private static final int WORLD_MAP_ICON_SIZE = 16;
    private static final int WORLD_MAP_EDGE_ICON_SIZE = 8;
    private static final int DESTINATION_FRAME = 0xFFFFD966;
    private static final int TEMPORARY_PING_FRAME = 0xFFFFA726;
    private static final float MINIMAP_NAME_SCALE = 0.5F;
    private static final float WORLD_MAP_NAME_SCALE = 0.7F;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int NAME_BACKGROUND = 0xB0000000;
    /**
     * The padding is in unscaled font units around the name background.
     */
    private static final int NAME_PADDING_X = 2;
    private static final int NAME_PADDING_Y = 1;

    private WaypointRenderer() {
    }

    /**
     * Draws the minimap markers in order: cached waypoints, then the destination if it was not
     * among them, then pings, so pings end up on top.
     */
    public static void drawMinimap(
        GuiGraphicsExtractor graphics,
        int mapX,
        int mapY,
        int mapSize,
        double centerBlockX,
        double centerBlockZ,
        double blocksPerPixel
    ) {
        double centerScreenX = mapX + mapSize / 2.0D;
        double centerScreenY = mapY + mapSize / 2.0D;
        ClientMapSettings mapSettings = ClientMapSettings.get();

        long mapId = ClientWaypointCache.getActiveMapId();
        String dimensionId = ClientWaypointCache.getActiveDimensionId();
        int layer = ClientWaypointCache.getActiveLayer();
        MapWaypoint destination = ClientWaypointDestination.getForScope(mapId, dimensionId, layer);
        // Set when the marked waypoint turns up in the cache list. If it does not, the destination
        // is drawn separately after the loop so it still appears.
        boolean destinationDrawn = false;

        // The scissor clips only to the square bounds; a non-square shape is handled by
        // isInsideShape and clampToShape.
        graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);

        for (MapWaypoint waypoint : ClientWaypointCache.getWaypoints()) {
            // For example, with mapX 10 and mapSize 100 the centre is at 60. A waypoint 32 blocks
            // east of the centre block at 2 blocks per pixel lands at 60 + 16 = 76.
            double rawX = centerScreenX + (waypoint.blockX() - centerBlockX) / blocksPerPixel;
            double rawY = centerScreenY + (waypoint.blockZ() - centerBlockZ) / blocksPerPixel;
            double localX = rawX - mapX;
            double localY = rawY - mapY;
            // isInsideShape expects coordinates relative to the map, so the map origin is
            // subtracted first.
            boolean inside = mapSettings.isInsideShape(localX, localY, mapSize, 5.0D);
            Point point = inside
                ? new Point(rawX, rawY)
                : clampToShape(mapSettings, mapX, mapY, mapSize, centerScreenX, centerScreenY, rawX, rawY, 4.0D);
            boolean marked = ClientWaypointDestination.isMarked(waypoint);
            // Names on the minimap are cut to 22 characters.
            drawWaypoint(graphics, waypoint, point.x, point.y,
                inside ? MINIMAP_ICON_SIZE : MINIMAP_EDGE_ICON_SIZE, MINIMAP_NAME_SCALE,
                22, marked, !inside, mapY, mapY + mapSize, verticalDirection(waypoint, layer));
            if (marked) {
                destinationDrawn = true;
            }
        }

        if (destination != null && !destinationDrawn) {
            double rawX = centerScreenX + (destination.blockX() - centerBlockX) / blocksPerPixel;
            double rawY = centerScreenY + (destination.blockZ() - centerBlockZ) / blocksPerPixel;
            double localX = rawX - mapX;
            double localY = rawY - mapY;
            boolean inside = mapSettings.isInsideShape(localX, localY, mapSize, 5.0D);
            Point point = inside
                ? new Point(rawX, rawY)
                : clampToShape(mapSettings, mapX, mapY, mapSize, centerScreenX, centerScreenY, rawX, rawY, 4.0D);
            drawWaypoint(graphics, destination, point.x, point.y,
                inside ? MINIMAP_ICON_SIZE : MINIMAP_EDGE_ICON_SIZE, MINIMAP_NAME_SCALE, 22,
                true, !inside, mapY, mapY + mapSize, verticalDirection(destination, layer));
        }

        // Pings are filtered by dimension only; map id and layer play no part here.
        for (TemporaryPingData ping : ClientTemporaryPingCache.getForDimension(dimensionId)) {
            double rawX = centerScreenX + (ping.blockX() - centerBlockX) / blocksPerPixel;
            double rawY = centerScreenY + (ping.blockZ() - centerBlockZ) / blocksPerPixel;
            double localX = rawX - mapX;
            double localY = rawY - mapY;
            boolean inside = mapSettings.isInsideShape(localX, localY, mapSize, 5.0D);
            Point point = inside
                ? new Point(rawX, rawY)
                : clampToShape(mapSettings, mapX, mapY, mapSize, centerScreenX, centerScreenY, rawX, rawY, 4.0D);
            drawTemporaryPing(graphics, ping, point.x, point.y,
                inside ? MINIMAP_ICON_SIZE : MINIMAP_EDGE_ICON_SIZE, MINIMAP_NAME_SCALE,
                22, !inside, mapY, mapY + mapSize);
        }

        graphics.disableScissor();
    }

    /**
     * Draws world-map markers with a 7-pixel inset rectangle as the edge. Only waypoints in the
     * cache list are drawn here, so the destination gets its frame only if it is among them.
     */
    public static void drawWorldMap(
        GuiGraphicsExtractor graphics,
        int mapX,
        int mapY,
        int mapWidth,
        int mapHeight,
        double centerBlockX,
        double centerBlockZ,
        double blocksPerPixel
    ) {
        double centerScreenX = mapX + mapWidth / 2.0D;
        double centerScreenY = mapY + mapHeight / 2.0D;
        double margin = 7.0D;
        int layer = ClientWaypointCache.getActiveLayer();

        graphics.enableScissor(mapX, mapY, mapX + mapWidth, mapY + mapHeight);

        for (MapWaypoint waypoint : ClientWaypointCache.getWaypoints()) {
            double rawX = centerScreenX + (waypoint.blockX() - centerBlockX) / blocksPerPixel;
            double rawY = centerScreenY + (waypoint.blockZ() - centerBlockZ) / blocksPerPixel;
            // A point inside the map but within 7 pixels of a side still counts as outside, so it
            // is moved onto the inset edge and drawn at the smaller size.
            boolean outside = rawX < mapX + margin
                || rawX > mapX + mapWidth - margin
                || rawY < mapY + margin
                || rawY > mapY + mapHeight - margin;
            Point point = outside
                ? clampToRectangle(
                    centerScreenX,
                    centerScreenY,
                    rawX,
                    rawY,
                    mapX + margin,
                    mapY + margin,
                    mapX + mapWidth - margin,
                    mapY + mapHeight - margin
                )
                : new Point(rawX, rawY);

            // Names on the world map are cut to 34 characters.
            drawWaypoint(graphics, waypoint, point.x, point.y,
                outside ? WORLD_MAP_EDGE_ICON_SIZE : WORLD_MAP_ICON_SIZE,
                WORLD_MAP_NAME_SCALE, 34, ClientWaypointDestination.isMarked(waypoint),
                outside, mapY, mapY + mapHeight, verticalDirection(waypoint, layer));
        }

        String dimensionId = ClientWaypointCache.getActiveDimensionId();
        for (TemporaryPingData ping : ClientTemporaryPingCache.getForDimension(dimensionId)) {
            double rawX = centerScreenX + (ping.blockX() - centerBlockX) / blocksPerPixel;
            double rawY = centerScreenY + (ping.blockZ() - centerBlockZ) / blocksPerPixel;
            boolean outside = rawX < mapX + margin
                || rawX > mapX + mapWidth - margin
                || rawY < mapY + margin
                || rawY > mapY + mapHeight - margin;
            Point point = outside
                ? clampToRectangle(
                    centerScreenX,
                    centerScreenY,
                    rawX,
                    rawY,
                    mapX + margin,
                    mapY + margin,
                    mapX + mapWidth - margin,
                    mapY + mapHeight - margin
                )
                : new Point(rawX, rawY);

            drawTemporaryPing(graphics, ping, point.x, point.y,
                outside ? WORLD_MAP_EDGE_ICON_SIZE : WORLD_MAP_ICON_SIZE,
                WORLD_MAP_NAME_SCALE, 34, outside, mapY, mapY + mapHeight);
        }

        graphics.disableScissor();
    }

    /**
     * Returns the waypoint whose projected position is closest to the mouse within maximumDistance
     * pixels, or null when none qualifies.
     */
    public static MapWaypoint findNearest(
        double mouseX,
        double mouseY,
        int mapX,
        int mapY,
        int mapWidth,
        int mapHeight,
        double centerBlockX,
        double centerBlockZ,
        double blocksPerPixel,
        double maximumDistance
    ) {
        double centerScreenX = mapX + mapWidth / 2.0D;
        double centerScreenY = mapY + mapHeight / 2.0D;
        double maximumDistanceSquared = maximumDistance * maximumDistance;
        MapWaypoint nearest = null;
        // Starting at the squared limit keeps anything farther out from being chosen. For example,
        // a limit of 6 gives 36, and a waypoint 3 by 4 pixels away scores 25 and is accepted.
        double nearestDistanceSquared = maximumDistanceSquared;

        for (MapWaypoint waypoint : ClientWaypointCache.getWaypoints()) {
            double x = centerScreenX + (waypoint.blockX() - centerBlockX) / blocksPerPixel;
            double y = centerScreenY + (waypoint.blockZ() - centerBlockZ) / blocksPerPixel;

            // Waypoints projected outside the half-open map rectangle cannot be picked, even if
            // they are near the mouse.
            if (x < mapX || x >= mapX + mapWidth || y < mapY || y >= mapY + mapHeight) {
                continue;
            }

            double deltaX = mouseX - x;
            double deltaY = mouseY - y;
            double distanceSquared = deltaX * deltaX + deltaY * deltaY;

            // Because the test is <=, a tie goes to the waypoint later in the list.
            if (distanceSquared <= nearestDistanceSquared) {
                nearestDistanceSquared = distanceSquared;
                nearest = waypoint;
            }
        }

        return nearest;
    }

    /**
     * Draws the name, then the optional destination frame, then the icon, then the layer arrow, so
     * each item overlaps the ones before it.
     */
    private static void drawWaypoint(
        GuiGraphicsExtractor graphics,
        MapWaypoint waypoint,
        double x,
        double y,
        int iconSize,
        float nameScale,
        int maximumCharacters,
        boolean destination,
        boolean edgeMarker,
        int mapTop,
        int mapBottom,
        int verticalDirection
    ) {
        double halfIcon = iconSize / 2.0D;
        // The name normally sits 7 pixels above the top of the icon.
        double nameY = y - halfIcon - 7.0D;

        // Only edge markers flip the name below the icon when it would rise past the map top.
        if (edgeMarker && nameY < mapTop + 1.0D) {
            nameY = y + halfIcon + 2.0D;
        }

        // If a name roughly 10 pixels tall would pass the map bottom, it goes back above the icon,
        // so the above position wins when both limits clash.
        if (nameY + 10.0D > mapBottom) {
            nameY = y - halfIcon - 7.0D;
        }

        drawName(graphics, waypoint.name(), x, nameY, nameScale, maximumCharacters);

        if (destination) {
            drawFrame(graphics, x, y, iconSize, DESTINATION_FRAME);
        }

        WaypointIconRenderer.drawCentered(graphics, waypoint.icon(), x, y, iconSize);

        if (verticalDirection != 0) {
            drawVerticalIndicator(graphics, x, y, iconSize, verticalDirection, edgeMarker);
        }
    }

    /**
     * Places the ping's name the same way drawWaypoint does. The ping always gets an orange frame
     * and the default icon, and its name comes from a translated text filled with the owner's
     * name.
     */
    private static void drawTemporaryPing(
        GuiGraphicsExtractor graphics,
        TemporaryPingData ping,
        double x,
        double y,
        int iconSize,
        float nameScale,
        int maximumCharacters,
        boolean edgeMarker,
        int mapTop,
        int mapBottom
    ) {
        double halfIcon = iconSize / 2.0D;
        double nameY = y - halfIcon - 7.0D;

        if (edgeMarker && nameY < mapTop + 1.0D) {
            nameY = y + halfIcon + 2.0D;
        }

        if (nameY + 10.0D > mapBottom) {
            nameY = y - halfIcon - 7.0D;
        }

        String name = Component.translatable(
            "temporary_ping.mapamundi.name",
            ping.ownerName()
        ).getString();

        drawName(graphics, name, x, nameY, nameScale, maximumCharacters);
        drawFrame(graphics, x, y, iconSize, TEMPORARY_PING_FRAME);
        WaypointIconRenderer.drawCentered(
            graphics,
            WaypointIcon.DEFAULT,
            x,
            y,
            iconSize
        );
    }

    /**
     * Returns 0 for a waypoint on the active layer. Otherwise it returns 1 when the waypoint is at
     * or above the player's feet and -1 when below. Without a player it uses the middle of the
     * active layer at 16 blocks per layer, so layer 3 gives 3 * 16 + 8 = 56.
     */
    private static int verticalDirection(MapWaypoint waypoint, int activeLayer) {
        if (waypoint.layer() == activeLayer) {
            return 0;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        double playerY = player == null ? activeLayer * 16.0D + 8.0D : player.getY();
        return waypoint.blockY() >= playerY ? 1 : -1;
    }

    private static void drawVerticalIndicator(
        GuiGraphicsExtractor graphics,
        double x,
        double y,
        int iconSize,
        int direction,
        boolean edgeMarker
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        String symbol = direction > 0 ? "↑" : "↓";
        int color = direction > 0 ? 0xFF55FFFF : 0xFFFFAA55;
        float scale = edgeMarker ? 0.45F : 0.60F;

        graphics.pose().pushMatrix();
        // The arrow is placed just right of the icon and above its top edge, and it is drawn
        // smaller on edge markers.
        graphics.pose().translate((float) (x + iconSize / 2.0D + 1.0D), (float) (y - iconSize / 2.0D - 2.0D));
        graphics.pose().scale(scale, scale);
        graphics.text(font, symbol, 0, 0, color, true);
        graphics.pose().popMatrix();
    }

    /**
     * Draws four one-pixel strips 2 pixels outside the icon. For example, a 16-pixel icon centred
     * at (50, 50) gets x = 42 - 2 = 40 and size 20, so the border spans 40 to 60.
     */
    private static void drawFrame(
        GuiGraphicsExtractor graphics,
        double centerX,
        double centerY,
        int iconSize,
        int color
    ) {
        int x = (int) Math.round(centerX - iconSize / 2.0D) - 2;
        int y = (int) Math.round(centerY - iconSize / 2.0D) - 2;
        int size = iconSize + 4;

        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
    }

    /**
     * Moves the point along the ray from the origin onto the rectangle boundary. Each axis gives
     * the fraction of the ray at which it reaches the side it heads toward, and an axis with no
     * movement gives infinity so it sets no limit. The smaller fraction is the side hit first. For
     * example, with origin (100, 100), point (300, 150) and maxima (200, 180): scaleX = 100 / 200
     * = 0.5 and scaleY = 80 / 50 = 1.6, so the result is (200, 125).
     */
    private static Point clampToRectangle(
        double originX,
        double originY,
        double x,
        double y,
        double minimumX,
        double minimumY,
        double maximumX,
        double maximumY
    ) {
        double directionX = x - originX;
        double directionY = y - originY;

        // A point on the origin has no direction, so the origin is returned instead of dividing by
        // zero.
        if (Math.abs(directionX) < 0.0001D && Math.abs(directionY) < 0.0001D) {
            return new Point(originX, originY);
        }

        double scaleX = directionX > 0.0D
            ? (maximumX - originX) / directionX
            : directionX < 0.0D
                ? (minimumX - originX) / directionX
                : Double.POSITIVE_INFINITY;
        double scaleY = directionY > 0.0D
            ? (maximumY - originY) / directionY
            : directionY < 0.0D
                ? (minimumY - originY) / directionY
                : Double.POSITIVE_INFINITY;
        double scale = Math.min(scaleX, scaleY);

        return new Point(originX + directionX * scale, originY + directionY * scale);
    }

    /**
     * Finds the farthest point on the segment from the origin (fraction 0) to the given point
     * (fraction 1) that isInsideShape accepts. This relies on the origin passing the test and the
     * target failing it.
     */
    private static Point clampToShape(
        ClientMapSettings mapSettings,
        int mapX,
        int mapY,
        int mapSize,
        double originX,
        double originY,
        double x,
        double y,
        double margin
    ) {
        double directionX = x - originX;
        double directionY = y - originY;

        if (Math.abs(directionX) < 0.0001D && Math.abs(directionY) < 0.0001D) {
            return new Point(originX, originY);
        }

        double low = 0.0D;
        double high = 1.0D;

        // Binary search along the ray from the origin for the last point still inside the map shape.
        for (int step = 0; step < 24; step++) {
            double middle = (low + high) * 0.5D;
            double candidateX = originX + directionX * middle;
            double candidateY = originY + directionY * middle;

            if (mapSettings.isInsideShape(candidateX - mapX, candidateY - mapY, mapSize, margin)) {
                low = middle;
            } else {
                high = middle;
            }
        }

        return new Point(originX + directionX * low, originY + directionY * low);
    }

    /**
     * Skips null or blank names. A longer name keeps maximumCharacters - 3 characters plus an
     * ellipsis, so a limit of 22 gives 19 + 3 characters. The floor of 1 keeps at least one
     * character for very small limits. The text is centred on centerX, starts at topY and is drawn
     * at the given scale over a padded background.
     */
    private static void drawName(
        GuiGraphicsExtractor graphics,
        String name,
        double centerX,
        double topY,
        float scale,
        int maximumCharacters
    ) {
        if (name == null || name.isBlank()) {
            return;
        }

        String visibleName = name.length() <= maximumCharacters
            ? name
            : name.substring(0, Math.max(1, maximumCharacters - 3)) + "...";

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int textWidth = font.width(visibleName);

        graphics.pose().pushMatrix();
        graphics.pose().translate((float) centerX, (float) topY);
        graphics.pose().scale(scale, scale);
        int textLeft = -textWidth / 2;
        graphics.fill(
            textLeft - NAME_PADDING_X,
            -NAME_PADDING_Y,
            textLeft + textWidth + NAME_PADDING_X,
            font.lineHeight + NAME_PADDING_Y,
            NAME_BACKGROUND
        );
        graphics.text(font, visibleName, textLeft, 0, NAME_COLOR, false);
        graphics.pose().popMatrix();
    }

    /**
     * Marker position in screen pixels, returned by the projection and clamping helpers.
     */
    private record Point(double x, double y) {
    }
}
