package com.brinovan.mapamundi.client.hud;

import com.brinovan.mapamundi.client.config.ClientMapSettings;
import com.brinovan.mapamundi.client.map.MinimapTextureManager;
import com.brinovan.mapamundi.client.ping.TemporaryPingHud;
import com.brinovan.mapamundi.client.radar.MobRadarRenderer;
import com.brinovan.mapamundi.client.radar.PlayerHeadRenderer;
import com.brinovan.mapamundi.client.radar.PlayerRadarRenderer;
import com.brinovan.mapamundi.client.waypoint.WaypointDestinationHud;
import com.brinovan.mapamundi.client.waypoint.WaypointRenderer;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * HUD layer with the minimap of the map in the hotbar, its markers, and the destination and
 * temporary ping pointers over the world view. WorldMapScreen is its full-screen counterpart.
 */
public final class MinimapOverlay {
    private static final int EDGE_MARGIN = 6;
    private static final int BORDER_COLOR = 0xFF1B1B1B;
    private static final int SELF_PLAYER_BORDER = 0xFF0097A7;
    private static final int SELF_PLAYER_HEAD_SIZE = 8;

    private MinimapOverlay() {
    }

    public static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Same guard as LastDeathRadarOverlay: no player or level, a hidden HUD or an open screen
        // draws nothing.
        if (player == null || minecraft.level == null || minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) {
            return;
        }

        ItemStack mapamundi = findMapInHotbar(player);
        long mapId = WorldMapItem.getMapId(mapamundi);
        // A map whose id is not assigned yet is not usable.
        if (mapamundi.isEmpty() || mapId <= 0L) {
            return;
        }

        ClientMapSettings settings = ClientMapSettings.get();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int size = settings.getMinimapPixels();
        ClientMapSettings.MinimapPosition position = settings.getMinimapPosition();
        boolean left = position == ClientMapSettings.MinimapPosition.TOP_LEFT || position == ClientMapSettings.MinimapPosition.BOTTOM_LEFT;
        boolean top = position == ClientMapSettings.MinimapPosition.TOP_LEFT || position == ClientMapSettings.MinimapPosition.TOP_RIGHT;
        int mapX = left ? EDGE_MARGIN : width - size - EDGE_MARGIN;
        int mapY = top ? EDGE_MARGIN : height - size - EDGE_MARGIN;

        Identifier dimension = minecraft.level.dimension().identifier();
        String dimensionId = dimension.toString();
        int layer = MapLayers.forClient(dimension, Mth.floor(player.getY()));
        // The texture puts the player's block at its centre texel, so markers are measured from
        // that block too.
        int centerBlockX = Mth.floor(player.getX());
        int centerBlockZ = Mth.floor(player.getZ());
        double scale = MinimapTextureManager.BLOCKS_PER_SCREEN_PIXEL;

        // As on the world map, waypoints show in every dimension, terrain and radars only where
        // the map may be used.
        boolean supported = DimensionModuleRules.canUseClient(mapamundi, dimension);
        if (supported) {
            MinimapTextureManager.draw(graphics, mapX, mapY, size, settings.getOpacityPercent(), settings.getMinimapShape(),
                    mapId, dimensionId, layer, centerBlockX, centerBlockZ);
        } else {
            MinimapTextureManager.drawEmpty(graphics, mapX, mapY, size, settings.getOpacityPercent(), settings.getMinimapShape());
        }
        // The frame goes over the map's edge pixels, so it shows at any opacity.
        if (settings.isBorderedDisplay()) {
            drawBorder(graphics, settings, mapX, mapY, size);
        }
        WaypointRenderer.drawMinimap(graphics, mapX, mapY, size, centerBlockX, centerBlockZ, scale);
        if (supported) {
            MobRadarRenderer.drawMinimap(graphics, mapId, dimensionId, layer, mapX, mapY, size, centerBlockX, centerBlockZ, scale);
            PlayerRadarRenderer.drawMinimap(graphics, mapId, dimensionId, layer, mapX, mapY, size, centerBlockX, centerBlockZ, scale);
        }
        PlayerHeadRenderer.drawCentered(
                graphics,
                player.getUUID(),
                mapX + size / 2.0D + (player.getX() - centerBlockX) / scale,
                mapY + size / 2.0D + (player.getZ() - centerBlockZ) / scale,
                SELF_PLAYER_HEAD_SIZE,
                SELF_PLAYER_BORDER);

        WaypointDestinationHud.draw(graphics, minecraft, player, width, height, mapId, dimensionId, layer);
        TemporaryPingHud.draw(graphics, minecraft, player, width, height, dimensionId);
    }

    /**
     * A 1-pixel frame that follows the shape: one pixel just outside each row's inset on both
     * sides, with a full row above and below.
     */
    private static void drawBorder(GuiGraphicsExtractor graphics, ClientMapSettings settings, int mapX, int mapY, int size) {
        for (int row = 0; row < size; row++) {
            int inset = settings.getRowInset(row, size);
            graphics.fill(mapX + inset - 1, mapY + row, mapX + inset, mapY + row + 1, BORDER_COLOR);
            graphics.fill(mapX + size - inset, mapY + row, mapX + size - inset + 1, mapY + row + 1, BORDER_COLOR);
        }
        int topInset = settings.getRowInset(0, size);
        graphics.fill(mapX + topInset, mapY - 1, mapX + size - topInset, mapY, BORDER_COLOR);
        graphics.fill(mapX + topInset, mapY + size, mapX + size - topInset, mapY + size + 1, BORDER_COLOR);
    }

    /**
     * The selected slot wins; otherwise the first world map in hotbar slots 0-8.
     */
    private static ItemStack findMapInHotbar(LocalPlayer player) {
        ItemStack selected = player.getInventory().getItem(player.getInventory().getSelectedSlot());
        if (selected.is(ModItems.WORLD_MAP.get())) {
            return selected;
        }
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.WORLD_MAP.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
}
