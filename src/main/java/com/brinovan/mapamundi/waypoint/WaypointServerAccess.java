/*
 * Server-side access checks and network pushes for waypoints. A player reaches a map by holding it
 * in the selected slot, the hotbar or the offhand, and that test decides who receives broadcasts.
 * Coordinate checks bound positions. When the config requires paper for exploration, placement
 * also needs the target 16x16 tile to be stored already. Snapshots are read from
 * MapWaypointSavedData and sent either to one player or to every player who holds the map.
 */
package com.brinovan.mapamundi.waypoint;

import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapTileKey;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.AllWaypointsSnapshotPacket;
import com.brinovan.mapamundi.network.packet.WaypointSnapshotPacket;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class WaypointServerAccess {
    public static final int MAX_ABSOLUTE_COORDINATE = 30_000_000;

    private WaypointServerAccess() {
    }

    public static boolean hasAccessibleMap(ServerPlayer player, long mapId) {
        return !findAccessibleMap(player, mapId).isEmpty();
    }

    /**
     * Checks the selected slot first, then hotbar slots 0 to 8, then the offhand, and returns the
     * first stack whose map id matches, or EMPTY.
     */
    public static ItemStack findAccessibleMap(ServerPlayer player, long mapId) {
        int selectedSlot = player.getInventory().getSelectedSlot();
        ItemStack selected = player.getInventory().getItem(selectedSlot);
        if (matches(selected, mapId)) {
            return selected;
        }

        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (matches(stack, mapId)) {
                return stack;
            }
        }

        ItemStack offhand = player.getOffhandItem();
        return matches(offhand, mapId) ? offhand : ItemStack.EMPTY;
    }

    public static boolean coordinatesAreValid(
            ServerLevel level,
            int blockX,
            int blockY,
            int blockZ
    ) {
        // The cast to long before Math.abs stops Integer.MIN_VALUE from staying negative and
        // passing the bound. Y must lie in the level's build range; for example, minY -64 with
        // height 384 accepts -64 to 319.
        return Math.abs((long) blockX) <= MAX_ABSOLUTE_COORDINATE
                && Math.abs((long) blockZ) <= MAX_ABSOLUTE_COORDINATE
                && blockY >= level.dimensionType().minY()
                && blockY < level.dimensionType().minY() + level.dimensionType().height();
    }

    /**
     * Without a level, Y is checked against a fixed range of -2048 to 2047 instead of a
     * dimension's build range.
     */
    public static boolean storedCoordinatesAreValid(int blockX, int blockY, int blockZ) {
        return Math.abs((long) blockX) <= MAX_ABSOLUTE_COORDINATE
                && Math.abs((long) blockZ) <= MAX_ABSOLUTE_COORDINATE
                && blockY >= -2048
                && blockY <= 2047;
    }

    public static int layerFor(String dimensionId, int blockY) {
        return MapLayers.forDimensionId(dimensionId, blockY);
    }

    /**
     * With the paper requirement off, every position is accepted, even with a zero map id or a
     * blank dimension. floorDiv places negative coordinates in the correct tile; for example,
     * blockX -1 gives tile -1, where plain division would give 0.
     */
    public static boolean canPlaceManualWaypoint(
            ServerLevel level,
            long mapId,
            String dimensionId,
            int layer,
            int blockX,
            int blockZ
    ) {
        if (!MapamundiServerConfig.requiresPaperForExploration()) {
            return true;
        }

        if (mapId <= 0L || dimensionId == null || dimensionId.isBlank()) {
            return false;
        }

        // Solo se permite colocar el Waypoint sobre una casilla ya explorada (16x16 bloques).
        MapTileKey tileKey = new MapTileKey(
                mapId,
                dimensionId,
                layer,
                Math.floorDiv(blockX, 16),
                Math.floorDiv(blockZ, 16)
        );
        // A null result from the tile load counts as unexplored ground.
        return MapStorageManager.get(level.getServer()).loadTileBlocking(tileKey) != null;
    }

    /**
     * The layer argument goes into the packet, but the list covers every layer of the dimension.
     */
    public static void sendSnapshot(
            ServerPlayer player,
            long mapId,
            String dimensionId,
            int layer
    ) {
        MapWaypointSavedData data = MapWaypointSavedData.get(player.level());
        ModNetwork.sendToPlayer(
                player,
                new WaypointSnapshotPacket(
                        mapId,
                        dimensionId,
                        layer,
                        data.getWaypoints(mapId, dimensionId)
                )
        );
    }

    public static void sendAllSnapshot(ServerPlayer player, long mapId) {
        MapWaypointSavedData data = MapWaypointSavedData.get(player.level());
        ModNetwork.sendToPlayer(
                player,
                new AllWaypointsSnapshotPacket(mapId, data.getWaypoints(mapId))
        );
    }

    public static void broadcastAllSnapshot(MinecraftServer server, long mapId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (hasAccessibleMap(player, mapId)) {
                sendAllSnapshot(player, mapId);
            }
        }
    }

    /**
     * Skips players whose current dimension differs, comparing the level's dimension identifier as
     * a string against dimensionId.
     */
    public static void broadcastSnapshot(
            MinecraftServer server,
            long mapId,
            String dimensionId,
            int layer
    ) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!hasAccessibleMap(player, mapId)) {
                continue;
            }

            String playerDimensionId = player.level().dimension().identifier().toString();
            if (!playerDimensionId.equals(dimensionId)) {
                continue;
            }

            sendSnapshot(player, mapId, dimensionId, layer);
        }
    }

    private static boolean matches(ItemStack stack, long mapId) {
        return stack.is(ModItems.WORLD_MAP.get()) && WorldMapItem.getMapId(stack) == mapId;
    }
}
