/*
 * Carries a client request to remove one waypoint from a map. The server handler drops the request
 * unless a sender exists, both ids are positive and the player can reach that map. It then removes
 * the entry from saved data and, only if something was removed, rebroadcasts the affected layer
 * snapshot and the map-wide snapshot.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.MapWaypointSavedData;
import com.brinovan.mapamundi.waypoint.WaypointServerAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record DeleteWaypointPacket(long mapId, long waypointId) {
    /**
     * Writes two VarLongs, map id then waypoint id; decode reads them in that order.
     */
    public static void encode(DeleteWaypointPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeVarLong(packet.waypointId);
    }

    public static DeleteWaypointPacket decode(FriendlyByteBuf buffer) {
        return new DeleteWaypointPacket(buffer.readVarLong(), buffer.readVarLong());
    }

    public static void handle(DeleteWaypointPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || packet.mapId <= 0L || packet.waypointId <= 0L) {
                return;
            }
            // Needs only access to the map, not presence in the waypoint's dimension.
            if (!WaypointServerAccess.hasAccessibleMap(player, packet.mapId)) {
                return;
            }

            // Returns the removed waypoint, or null when none matched. Its stored dimension and
            // layer pick the snapshot to rebroadcast, since the player may stand in another
            // dimension.
            MapWaypoint removed = MapWaypointSavedData.get(player.level()).remove(packet.mapId, packet.waypointId);
            if (removed == null) {
                return;
            }

            MinecraftServer server = player.level().getServer();
            if (server != null) {
                WaypointServerAccess.broadcastSnapshot(
                    server,
                    packet.mapId,
                    removed.dimensionId(),
                    removed.layer()
                );
                WaypointServerAccess.broadcastAllSnapshot(server, packet.mapId);
            }
        });
        context.setPacketHandled(true);
    }
}
