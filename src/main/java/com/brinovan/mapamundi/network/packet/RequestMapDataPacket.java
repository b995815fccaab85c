/*
 * Lets a client ask the server for map tiles or regions it lacks, naming a mode, map, dimension,
 * layer and up to 64 positions with known revisions. On the server, handle checks the sender, a
 * per-tick budget, the dimension, whether the player holds the map, the layer and the coordinates.
 * It then loads transfers asynchronously from MapStorageManager. When loading finishes, it hops
 * back to the server thread, checks the player again and sends the results as MapDataBatchPacket
 * batches. Budgets for all players live in one static map keyed by UUID.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataRequest;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RequestMapDataPacket {
    private static final int MAX_DIMENSION_LENGTH = 128;
    /**
     * Enforced in the constructor, so oversized lists fail both when a client builds a packet and
     * when decode rebuilds one.
     */
    private static final int MAX_REQUESTS = 64;
    /**
     * The bound for the absolute coordinate when the mode is CHUNK_TILE.
     */
    private static final int MAX_ABSOLUTE_CHUNK = 1_875_000;
    /**
     * The bound for the absolute coordinate in every other mode.
     */
    private static final int MAX_ABSOLUTE_REGION = 58_594;
    private static final int MAX_PACKETS_PER_PLAYER_TICK = 2;

    /**
     * Each player gets one RequestBudget, created on first use; the same object is reused and
     * reset on every later tick.
     */
    private static final Map<UUID, RequestBudget> REQUEST_BUDGETS = new HashMap<>();

    private final MapDataMode mode;
    private final long mapId;
    private final String dimensionId;
    private final int layer;
    private final List<MapDataRequest> requests;

    public RequestMapDataPacket(
        final MapDataMode mode,
        final long mapId,
        final String dimensionId,
        final int layer,
        final List<MapDataRequest> requests
    ) {
        // The count is checked before anything is stored, so an invalid packet never exists.
        if (requests.size() > MAX_REQUESTS) {
            throw new IllegalArgumentException("Demasiadas solicitudes V3");
        }
        this.mode = mode;
        this.mapId = mapId;
        this.dimensionId = dimensionId;
        this.layer = layer;
        this.requests = List.copyOf(requests);
    }

    public static void encode(final RequestMapDataPacket packet, final FriendlyByteBuf buffer) {
        buffer.writeByte(packet.mode.ordinal());
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
        buffer.writeVarInt(packet.requests.size());
        for (final MapDataRequest request : packet.requests) {
            buffer.writeInt(request.x());
            buffer.writeInt(request.z());
            // Negative known revisions are sent as 0, so the VarInt stays non-negative; the server
            // side also rejects negatives in coordinatesValid.
            buffer.writeVarInt(Math.max(0, request.knownRevision()));
        }
    }

    public static RequestMapDataPacket decode(final FriendlyByteBuf buffer) {
        final MapDataMode mode = MapDataMode.byId(buffer.readUnsignedByte());
        final long mapId = buffer.readVarLong();
        final String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        final int layer = buffer.readVarInt();
        final int count = buffer.readVarInt();
        if (count < 0 || count > MAX_REQUESTS) {
            throw new IllegalArgumentException("Cantidad de solicitudes V3 inválida: " + count);
        }

        final List<MapDataRequest> requests = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates constructor arguments left to right, so x, z and revision are read in
            // the order encode wrote them.
            requests.add(
                new MapDataRequest(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readVarInt()
                )
            );
        }
        return new RequestMapDataPacket(mode, mapId, dimensionId, layer, requests);
    }

    public static void handle(
        final RequestMapDataPacket packet,
        final Supplier<LegacyNetworkContext> contextSupplier
    ) {
        final LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            // Packets with no sender, a non-positive map id or no requests return before using the
            // budget.
            if (player == null || packet.mapId <= 0L || packet.requests.isEmpty()) {
                return;
            }
            // Every packet that gets this far spends the budget, even if a later check rejects it,
            // so invalid requests still count toward the two-per-tick limit.
            if (!consumeRequestBudget(player)) {
                return;
            }

            final ServerLevel level = player.level();
            // The request must name the dimension the player is in now, compared as the full
            // identifier string.
            if (!level.dimension().identifier().toString().equals(packet.dimensionId)) {
                return;
            }
            if (!hasAccessibleMap(player, packet.mapId, level)
                || !isLayerValid(level, player, packet.layer)
                || !coordinatesValid(packet.mode, packet.requests)) {
                return;
            }

            final MinecraftServer server = level.getServer();
            final UUID playerId = player.getUUID();
            // Loading runs asynchronously. thenAccept schedules the follow-up on the server
            // through server.execute, and the player is looked up again by UUID rather than
            // through the captured instance.
            MapStorageManager.get(server).loadTransfersAsync(
                packet.mode,
                packet.mapId,
                packet.dimensionId,
                packet.layer,
                packet.requests
            ).thenAccept(transfers -> server.execute(() -> {
                // The player may have logged out or dropped the map while the data was loading.
                final ServerPlayer currentPlayer = server.getPlayerList().getPlayer(playerId);
                if (currentPlayer == null
                    || !hasAccessibleMap(currentPlayer, packet.mapId, currentPlayer.level())) {
                    return;
                }
                // Even a large reply is split so that each batch stays within the limits
                // MapDataBatchPacket.decode enforces on the client.
                for (final MapDataBatchPacket batch : MapDataBatchPacket.createBatches(
                    packet.mode,
                    packet.mapId,
                    packet.dimensionId,
                    packet.layer,
                    transfers
                )) {
                    ModNetwork.sendToPlayer(currentPlayer, batch);
                }
            }));
        });
        context.setPacketHandled(true);
    }

    private static boolean isLayerValid(
        final ServerLevel level,
        final ServerPlayer player,
        final int requestedLayer
    ) {
        // Outside the Nether only layer 0 is accepted. In the Nether any layer from 0 to
        // NETHER_MAX_LAYER inclusive is allowed.
        if (!level.dimension().equals(Level.NETHER)) {
            return requestedLayer == 0;
        }
        return requestedLayer >= 0
            && requestedLayer <= MapLayers.NETHER_MAX_LAYER;
    }

    private static boolean coordinatesValid(
        final MapDataMode mode,
        final List<MapDataRequest> requests
    ) {
        // CHUNK_TILE uses the chunk bound and every other mode uses the region bound.
        final int maximum = mode == MapDataMode.CHUNK_TILE
            ? MAX_ABSOLUTE_CHUNK
            : MAX_ABSOLUTE_REGION;
        for (final MapDataRequest request : requests) {
            // The cast to long comes before Math.abs, because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the check. Any negative known revision rejects the
            // whole request list.
            if (Math.abs((long) request.x()) > maximum
                || Math.abs((long) request.z()) > maximum
                || request.knownRevision() < 0) {
                return false;
            }
        }
        return true;
    }

    // Limits how many request packets each player may have processed per game tick.
    private static boolean consumeRequestBudget(final ServerPlayer player) {
        // For example, in tick 100 the first two packets pass and a third returns false. The first
        // packet in tick 101 sees a new game time, resets the counter to 0 and passes.
        final long gameTime = player.level().getGameTime();
        final RequestBudget budget = REQUEST_BUDGETS.computeIfAbsent(
            player.getUUID(),
            ignored -> new RequestBudget()
        );
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.packets = 0;
        }
        if (budget.packets >= MAX_PACKETS_PER_PLAYER_TICK) {
            return false;
        }
        budget.packets++;
        return true;
    }

    private static boolean hasAccessibleMap(
        final ServerPlayer player,
        final long expectedMapId,
        final ServerLevel level
    ) {
        // The selected slot is checked first, then the nine hotbar slots 0 to 8, then the offhand.
        // The first match wins.
        final int selectedSlot = player.getInventory().getSelectedSlot();
        if (matchesMapId(player.getInventory().getItem(selectedSlot), expectedMapId, level)) {
            return true;
        }

        for (int slot = 0; slot < 9; slot++) {
            if (matchesMapId(player.getInventory().getItem(slot), expectedMapId, level)) {
                return true;
            }
        }

        return matchesMapId(player.getOffhandItem(), expectedMapId, level);
    }

    private static boolean matchesMapId(
        final ItemStack stack,
        final long expectedMapId,
        final ServerLevel level
    ) {
        // A stack matches only if it is the world map item, carries exactly this map id and passes
        // the server's dimension module rule for the given dimension.
        return stack.is(ModItems.WORLD_MAP.get())
            && WorldMapItem.getMapId(stack) == expectedMapId
            && DimensionModuleRules.canUseServer(stack, level.dimension());
    }

    private static final class RequestBudget {
        /**
         * Starts at Long.MIN_VALUE so the first call for a player sees a different game time and
         * resets packets to 0.
         */
        private long gameTime = Long.MIN_VALUE;
        private int packets;
    }
}
