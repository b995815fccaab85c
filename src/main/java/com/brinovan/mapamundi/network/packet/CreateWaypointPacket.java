/*
 * Carries a client request to add a manual waypoint to a map at given block coordinates. The
 * server handler runs a chain of checks: a sender exists, the map id is positive, the player can
 * reach that map item, the map's dimension rules allow use here, the coordinates are valid and the
 * spot is placeable. It stops at the first failure, silently or with an overlay message. On
 * success it stores the waypoint in the level's saved data and rebroadcasts both the layer
 * snapshot and the map-wide snapshot.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.MapWaypointSavedData;
import com.brinovan.mapamundi.waypoint.WaypointIcon;
import com.brinovan.mapamundi.waypoint.WaypointServerAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record CreateWaypointPacket(
    long mapId,
    String name,
    int blockX,
    int blockY,
    int blockZ,
    WaypointIcon icon
) {
    public static void encode(CreateWaypointPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.name, MapWaypoint.MAX_NAME_LENGTH);
        buffer.writeInt(packet.blockX);
        buffer.writeInt(packet.blockY);
        buffer.writeInt(packet.blockZ);
        // Writes the icon as its ordinal in one byte; decode reads it back through
        // WaypointIcon.byNetworkId.
        buffer.writeByte(packet.icon.ordinal());
    }

    /**
     * Reads fields in the order encode writes them; Java evaluates constructor arguments left to
     * right, which preserves that order.
     */
    public static CreateWaypointPacket decode(FriendlyByteBuf buffer) {
        return new CreateWaypointPacket(
            buffer.readVarLong(),
            buffer.readUtf(MapWaypoint.MAX_NAME_LENGTH),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt(),
            WaypointIcon.byNetworkId(buffer.readUnsignedByte())
        );
    }

    public static void handle(CreateWaypointPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Drops packets with no server-side sender or a map id of zero or below.
            if (player == null || packet.mapId <= 0L) {
                return;
            }

            // The map item must be reachable by this player; an empty stack means it was not
            // found, and the request is dropped without feedback.
            ItemStack mapamundi = WaypointServerAccess.findAccessibleMap(player, packet.mapId);
            if (mapamundi.isEmpty()) {
                return;
            }

            // Dimension and layer come from the player's current level, not from the packet, so
            // the waypoint lands in the dimension the player is in.
            ServerLevel level = player.level();
            if (!DimensionModuleRules.canUseServer(mapamundi, level.dimension())) {
                player.sendOverlayMessage(Component.translatable("message.mapamundi.dimension_module.waypoint_blocked"));
                return;
            }
            if (!WaypointServerAccess.coordinatesAreValid(level, packet.blockX, packet.blockY, packet.blockZ)) {
                return;
            }

            String dimensionId = level.dimension().identifier().toString();
            // The layer is derived from the dimension and the requested Y, and it drives both the
            // placement check and which snapshot is rebroadcast.
            int layer = WaypointServerAccess.layerFor(dimensionId, packet.blockY);
            if (!WaypointServerAccess.canPlaceManualWaypoint(
                level,
                packet.mapId,
                dimensionId,
                layer,
                packet.blockX,
                packet.blockZ
            )) {
                player.sendOverlayMessage(Component.translatable("message.mapamundi.waypoint.unexplored"));
                return;
            }

            // Stored with the sender as owner and with the client-chosen name and icon.
            MapWaypointSavedData.get(level).create(
                packet.mapId,
                player.getUUID(),
                packet.name,
                dimensionId,
                layer,
                packet.blockX,
                packet.blockY,
                packet.blockZ,
                packet.icon
            );

            // Broadcasts happen only after the waypoint is stored, so clients receive a list that
            // already includes it.
            MinecraftServer server = player.level().getServer();
            if (server != null) {
                WaypointServerAccess.broadcastSnapshot(server, packet.mapId, dimensionId, layer);
                WaypointServerAccess.broadcastAllSnapshot(server, packet.mapId);
            }
        });
        // Marked handled after the work has already run, since enqueueWork executes inline.
        context.setPacketHandled(true);
    }
}
