/*
 * On every tick of a non-spectator server player with a world map in the hotbar, drives
 * exploration of that map. It gives the map an id and saved data, then advances chunk capture,
 * realtime updates and legacy migration. Captured tiles are recorded in the stats, and those near
 * the player are streamed to them. Tile encoding runs as a future off the tick, and the resulting
 * packets are sent back on the server thread. A player is dropped from the capture manager when
 * the map cannot be used in their dimension or when they log out.
 */
package com.brinovan.mapamundi.event;

import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.DimensionMapData;
import com.brinovan.mapamundi.map.LoadedChunkCaptureManager;
import com.brinovan.mapamundi.map.MapamundiSavedData;
import com.brinovan.mapamundi.map.RealtimeMapUpdateManager;
import com.brinovan.mapamundi.map.WorldMapData;
import com.brinovan.mapamundi.map.v3.CapturedMapTile;
import com.brinovan.mapamundi.map.v3.LegacyMapMigrationManager;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapamundiV3StatsSavedData;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;
import com.brinovan.mapamundi.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class MapExplorationEvents {
    /**
     * Square radius in chunks. A captured tile is pushed at once only when both its X and Z chunk
     * distances from the player are at most 16, a 33 by 33 chunk area.
     */
    private static final int IMMEDIATE_SYNC_RADIUS_CHUNKS = 16;

    private MapExplorationEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()) return;

        ItemStack mapamundi = findActiveMapamundi(player);
        // With no map the player's capture state is left untouched. Only the dimension check below
        // removes it during ticking.
        if (mapamundi.isEmpty()) {
            return;
        }
        if (!DimensionModuleRules.canUseServer(mapamundi, level.dimension())) {
            LoadedChunkCaptureManager.removePlayer(player);
            return;
        }

        // This must run first, because the id it returns keys the saved data, chunk capture and
        // legacy migration below.
        long mapId = WorldMapItem.ensureMapIdentity(mapamundi, level, player);
        WorldMapData worldMapData = MapamundiSavedData.get(level).ensureMapExists(
                mapId,
                player.getUUID(),
                level.getGameTime(),
                level.dimension()
        );

        // This per-dimension record is what the migration step receives further down.
        DimensionMapData legacyDimensionData = worldMapData.getOrCreateDimensionData(level.dimension(), level.getGameTime());
        LoadedChunkCaptureManager.CaptureResult result = LoadedChunkCaptureManager.tick(player, level, mapId);
        // Called once per ticking map holder, so with several such players in a level it runs
        // several times per server tick.
        RealtimeMapUpdateManager.tick(level);
        String dimensionId = level.dimension().identifier().toString();
        // The layer comes from the player's Y on this tick, and every tile sent from this tick is
        // tagged with it.
        int layer = MapLayers.forServerPlayer(level, player.blockPosition().getY());
        MapamundiV3StatsSavedData statsData = MapamundiV3StatsSavedData.get(level);

        LegacyMapMigrationManager.tick(level, mapId, legacyDimensionData, statsData);
        // Every completed tile is counted in the stats, including tiles too far away to be sent
        // now.
        for (CapturedMapTile captured : result.completedTiles()) {
            statsData.recordCapturedTile(captured);
        }

        List<CapturedMapTile> nearbyTiles = result.completedTiles().stream()
                .filter(captured -> isNearPlayer(player, captured))
                .toList();

        if (!nearbyTiles.isEmpty()) {
            sendCapturedTilesAsync(player, mapId, dimensionId, layer, nearbyTiles);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LoadedChunkCaptureManager.removePlayer(player);
        }
    }

    /**
     * mapId, dimensionId and layer are captured at call time, so the batches carry this tick's
     * values even if the player moves before encoding finishes. Once encoding completes,
     * server.execute moves the send back onto the server thread. There the player is looked up
     * again by UUID, and if they have left, the encoded tiles are dropped.
     */
    private static void sendCapturedTilesAsync(
            ServerPlayer player,
            long mapId,
            String dimensionId,
            int layer,
            List<CapturedMapTile> tiles
    ) {
        // Without a server there is nowhere to schedule the send, so nothing is sent.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        UUID playerId = player.getUUID();
        MapStorageManager.get(server).encodeTilesAsync(tiles).thenAccept(transfers -> server.execute(() -> {
            ServerPlayer current = server.getPlayerList().getPlayer(playerId);
            if (current == null) {
                return;
            }
            for (MapDataBatchPacket batch : MapDataBatchPacket.createBatches(MapDataMode.CHUNK_TILE, mapId, dimensionId, layer, transfers)) {
                ModNetwork.sendToPlayer(current, batch);
            }
        }));
    }

    private static boolean isNearPlayer(ServerPlayer player, CapturedMapTile captured) {
        // The shift by 4 converts block coordinates to chunk coordinates and rounds toward
        // negative infinity. For example, block X 100 gives chunk 6, so a tile at chunk 22
        // (distance 16) is sent, but one at chunk 23 (distance 17) is not. Block X -1 gives chunk
        // -1.
        int playerChunkX = player.blockPosition().getX() >> 4;
        int playerChunkZ = player.blockPosition().getZ() >> 4;
        return Math.abs(captured.key().chunkX() - playerChunkX) <= IMMEDIATE_SYNC_RADIUS_CHUNKS
                && Math.abs(captured.key().chunkZ() - playerChunkZ) <= IMMEDIATE_SYNC_RADIUS_CHUNKS;
    }

    /**
     * Same order as DimensionModuleEvents.findActiveMap, except the off-hand is never checked. A
     * map held only in the off-hand therefore triggers no exploration here, although it does get
     * the dimension warnings.
     */
    private static ItemStack findActiveMapamundi(ServerPlayer player) {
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
