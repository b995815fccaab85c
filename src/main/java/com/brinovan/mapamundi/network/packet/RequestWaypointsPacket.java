/*
 * Carries a client's request for the waypoints of one map, dimension and layer. Encode and decode
 * write and read the same three fields in the same order. Handle runs on the work queue and drops
 * the request unless there is a sender, the map id is positive, the player holds an accessible
 * copy of that map and the player is standing in the named dimension. It then asks
 * WaypointServerAccess to send that player a snapshot.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.WaypointServerAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record RequestWaypointsPacket(long mapId, String dimensionId, int layer) {
    /**
     * The same bound is passed to writeUtf and readUtf, so both sides agree on the longest
     * dimension id.
     */
    private static final int MAX_DIMENSION_LENGTH = 128;

    public static void encode(RequestWaypointsPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
    }

    public static RequestWaypointsPacket decode(FriendlyByteBuf buffer) {
        return new RequestWaypointsPacket(
                buffer.readVarLong(),
                buffer.readUtf(MAX_DIMENSION_LENGTH),
                buffer.readVarInt()
        );
    }

    public static void handle(RequestWaypointsPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            // A map id of 0 or below is never a real map, so such requests end here with no reply.
            if (player == null || packet.mapId <= 0L) {
                return;
            }

            if (!WaypointServerAccess.hasAccessibleMap(player, packet.mapId)) {
                return;
            }

            String currentDimensionId = player.level().dimension().identifier().toString();

            // The dimension is compared as full identifier text, so a request for any dimension
            // other than the player's current one gets no snapshot.
            if (!currentDimensionId.equals(packet.dimensionId)) {
                return;
            }

            WaypointServerAccess.sendSnapshot(player, packet.mapId, packet.dimensionId, packet.layer);
        });

        context.setPacketHandled(true);
    }
}
