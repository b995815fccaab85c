/*
 * Finds the world map a server player is using for a radar feature and bundles what radar code
 * needs into a RadarContext. The search goes through the selected hotbar slot, then the other
 * hotbar slots from 0 to 8, then the offhand. A stack qualifies if it is the world map item and
 * passes ModuleAccess.hasAnyServer for the given mask. resolveContext also requires
 * DimensionModuleRules to allow the map in the player's dimension before calling
 * ensureMapIdentity. The radius follows the server's simulation distance, clamped to 1 to 16
 * chunks.
 */
package com.brinovan.mapamundi.radar;

import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.module.ModuleAccess;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class RadarMapAccess {
    /**
     * Upper bound on the radar radius in chunks, and the value used when the level has no server.
     */
    public static final int MAX_RADIUS_CHUNKS = 16;
    private static final int HOTBAR_SIZE = 9;

    private RadarMapAccess() {
    }

    public static RadarContext resolveContext(ServerPlayer player, int requiredAnyModuleMask) {
        ItemStack map = findActiveMap(player, requiredAnyModuleMask);
        if (map.isEmpty()) {
            // A null result tells callers that no radar applies this tick.
            return null;
        }

        ServerLevel level = player.level();
        if (!DimensionModuleRules.canUseServer(map, level.dimension())) {
            return null;
        }

        // Runs only after both checks pass, and its returned id is the one the context carries.
        long mapId = WorldMapItem.ensureMapIdentity(map, level, player);
        int radiusChunks = resolveRadiusChunks(player);
        // Blocks are chunks times 16; a simulation distance of 10 gives 10 chunks and 160 blocks.
        return new RadarContext(
                map,
                level,
                mapId,
                dimensionId(level),
                resolveLayer(level, player.getY()),
                radiusChunks,
                radiusChunks * 16);
    }

    public static ItemStack findActiveMap(ServerPlayer player, int requiredAnyModuleMask) {
        // Checking the selected slot first lets a held map win over others elsewhere in the
        // hotbar.
        int selected = player.getInventory().getSelectedSlot();
        ItemStack selectedStack = player.getInventory().getItem(selected);
        if (matchesModules(selectedStack, requiredAnyModuleMask)) {
            return selectedStack;
        }

        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            if (slot == selected) {
                continue;
            }
            ItemStack stack = player.getInventory().getItem(slot);
            if (matchesModules(stack, requiredAnyModuleMask)) {
                return stack;
            }
        }

        ItemStack offhand = player.getOffhandItem();
        if (matchesModules(offhand, requiredAnyModuleMask)) {
            return offhand;
        }

        // EMPTY rather than null, which is why resolveContext tests isEmpty.
        return ItemStack.EMPTY;
    }

    public static boolean matchesModules(ItemStack stack, int requiredAnyModuleMask) {
        // A mask of 0 never matches, so no map is found for an empty module requirement.
        return requiredAnyModuleMask != 0
                && stack.is(ModItems.WORLD_MAP.get())
                && ModuleAccess.hasAnyServer(stack, requiredAnyModuleMask);
    }

    public static int resolveRadiusChunks(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return MAX_RADIUS_CHUNKS;
        }

        int simulationDistance = server.getPlayerList().getSimulationDistance();
        // Clamped to between 1 and 16: a distance of 32 gives 16, and 0 gives 1.
        return Math.max(1, Math.min(MAX_RADIUS_CHUNKS, simulationDistance));
    }

    public static int resolveLayer(ServerLevel level, double blockY) {
        // Flooring maps Y -0.5 to block -1, whereas an int cast would give 0.
        return MapLayers.forServerPlayer(level, Mth.floor(blockY));
    }

    public static String dimensionId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Everything a radar snapshot needs for one viewer on one tick; radiusBlocks is always
     * radiusChunks times 16.
     */
    public record RadarContext(
            ItemStack map,
            ServerLevel level,
            long mapId,
            String dimensionId,
            int layer,
            int radiusChunks,
            int radiusBlocks) {
    }
}
