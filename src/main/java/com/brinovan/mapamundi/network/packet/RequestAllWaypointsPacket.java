/*
 * A client-to-server request, carrying only a map id, for a full waypoint snapshot of that map.
 * encode and decode move the single VarLong. handle does its checks and sends the reply from
 * queued server work.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.WaypointServerAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record RequestAllWaypointsPacket(long mapId) {
    public static void encode(
        final RequestAllWaypointsPacket packet,
        final FriendlyByteBuf buffer
    ) {
        buffer.writeVarLong(packet.mapId);
    }

    public static RequestAllWaypointsPacket decode(final FriendlyByteBuf buffer) {
        return new RequestAllWaypointsPacket(buffer.readVarLong());
    }

    public static void handle(
        final RequestAllWaypointsPacket packet,
        final Supplier<LegacyNetworkContext> contextSupplier
    ) {
        final LegacyNetworkContext context = contextSupplier.get();
        // The sender is read inside the queued work. Nothing is sent unless there is a sender, the
        // id is positive and WaypointServerAccess confirms the player can reach that map.
        context.enqueueWork(() -> {
            final ServerPlayer player = context.getSender();
            if (player != null
                && packet.mapId > 0L
                && WaypointServerAccess.hasAccessibleMap(player, packet.mapId)) {
                WaypointServerAccess.sendAllSnapshot(player, packet.mapId);
            }
        });
        context.setPacketHandled(true);
    }
}
