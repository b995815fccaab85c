/*
 * Runs each client tick to keep map data requests in line with the world map item in the hotbar.
 * tick finds the map, works out its id, dimension and layer, and turns on waypoint sync. It then
 * either turns off terrain sync where DimensionModuleRules rejects the dimension, or turns terrain
 * sync on and queues the square around the player. The square is queued when activation reports a
 * change, the player has moved 8 or more blocks on X or Z, or 80 ticks have passed. The last
 * request position and tick counter are static fields, and reset clears them and turns off both
 * syncs when the player, level or map is missing.
 */
package com.brinovan.mapamundi.client.map;

import com.brinovan.mapamundi.client.map.v3.ClientMapDataSync;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointSync;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class ClientMapSync {
    /**
     * Requests reach 80 blocks on each side of the player on both axes.
     */
    private static final int MINIMAP_BLOCK_RADIUS = 80;
    private static final int MOVEMENT_THRESHOLD_BLOCKS = 8;
    private static final int PERIODIC_REQUEST_TICKS = 80;

    /**
     * Integer.MIN_VALUE means no request has been made yet, which forces a request on the next
     * eligible tick.
     */
    private static int lastRequestBlockX = Integer.MIN_VALUE;
    private static int lastRequestBlockZ = Integer.MIN_VALUE;
    private static int ticksSinceRequest;

    private ClientMapSync() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // While a screen is open, the method returns without resetting, so the sync state survives
        // menus.
        if (minecraft.gui.screen() != null) {
            return;
        }

        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            reset();
            return;
        }

        ItemStack mapamundi = findActiveMapamundi(player);
        if (mapamundi.isEmpty()) {
            reset();
            return;
        }

        long mapId = WorldMapItem.getMapId(mapamundi);
        // A non-positive map id leaves every sync state as it is.
        if (mapId <= 0L) {
            return;
        }

        String dimensionId = minecraft.level.dimension().identifier().toString();
        int playerY = net.minecraft.util.Mth.floor(player.getY());
        int layer = MapLayers.forClient(minecraft.level.dimension().identifier(), playerY);
        // Waypoints are activated before the dimension check, so they stay active where terrain is
        // not allowed.
        ClientWaypointSync.activate(mapId, dimensionId, layer);
        boolean dimensionSupported = DimensionModuleRules.canUseClient(
                mapamundi,
                minecraft.level.dimension().identifier());
        if (!dimensionSupported) {
            ClientMapDataSync.deactivate();
            // Only the terrain request state is cleared here, and waypoint sync stays active.
            resetTerrainRequestState();
            return;
        }

        boolean changed = ClientMapDataSync.activate(mapId, dimensionId, layer);
        int blockX = net.minecraft.util.Mth.floor(player.getX());
        int blockZ = net.minecraft.util.Mth.floor(player.getZ());
        // The counter counts up before the checks, so a timed refresh fires on the 80th tick after
        // the last request.
        ticksSinceRequest++;

        // Movement is measured per axis, not as a straight-line distance: moving 6 blocks on X and
        // 6 on Z does not trigger a request.
        boolean moved = lastRequestBlockX == Integer.MIN_VALUE
                || Math.abs(blockX - lastRequestBlockX) >= MOVEMENT_THRESHOLD_BLOCKS
                || Math.abs(blockZ - lastRequestBlockZ) >= MOVEMENT_THRESHOLD_BLOCKS;
        boolean periodic = ticksSinceRequest >= PERIODIC_REQUEST_TICKS;
        if (!changed && !moved && !periodic) {
            return;
        }

        ClientMapDataSync.queueVisibleArea(
                blockX - MINIMAP_BLOCK_RADIUS,
                blockZ - MINIMAP_BLOCK_RADIUS,
                blockX + MINIMAP_BLOCK_RADIUS,
                blockZ + MINIMAP_BLOCK_RADIUS,
                MinimapTextureManager.BLOCKS_PER_SCREEN_PIXEL,
                periodic);
        lastRequestBlockX = blockX;
        lastRequestBlockZ = blockZ;
        ticksSinceRequest = 0;
    }

    private static void reset() {
        ClientMapDataSync.deactivate();
        ClientWaypointSync.deactivate();
        resetTerrainRequestState();
    }

    private static void resetTerrainRequestState() {
        lastRequestBlockX = Integer.MIN_VALUE;
        lastRequestBlockZ = Integer.MIN_VALUE;
        ticksSinceRequest = 0;
    }

    /**
     * Checks the selected slot first, then scans hotbar slots 0 to 8 in order; the first world map
     * wins, and ItemStack.EMPTY means none was found.
     */
    private static ItemStack findActiveMapamundi(LocalPlayer player) {
        int selectedSlot = player.getInventory().getSelectedSlot();
        ItemStack selected = player.getInventory().getItem(selectedSlot);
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
