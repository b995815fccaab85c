/*
 * Carries a client's edit of an existing waypoint: a new name, block position and icon. Handle
 * runs on the work queue and checks each step in order: the sender and ids, that the player holds
 * an accessible copy of the map, that the coordinates can be stored, that the waypoint exists,
 * that the map may be used in the waypoint's dimension, and that the target spot can be placed on.
 * Only then does it update the saved data and broadcast fresh snapshots. The waypoint keeps its
 * stored dimension, and only its layer is recomputed from the new Y.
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record UpdateWaypointPacket(
        long mapId,
        long waypointId,
        String name,
        int blockX,
        int blockY,
        int blockZ,
        WaypointIcon icon
) {
    public static void encode(UpdateWaypointPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeVarLong(packet.waypointId);
        buffer.writeUtf(packet.name, MapWaypoint.MAX_NAME_LENGTH);
        buffer.writeInt(packet.blockX);
        buffer.writeInt(packet.blockY);
        buffer.writeInt(packet.blockZ);
        // The icon is sent as its ordinal, and decode turns it back through
        // WaypointIcon.byNetworkId.
        buffer.writeByte(packet.icon.ordinal());
    }

    public static UpdateWaypointPacket decode(FriendlyByteBuf buffer) {
        return new UpdateWaypointPacket(
                buffer.readVarLong(),
                buffer.readVarLong(),
                buffer.readUtf(MapWaypoint.MAX_NAME_LENGTH),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                WaypointIcon.byNetworkId(buffer.readUnsignedByte())
        );
    }

    public static void handle(UpdateWaypointPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            // Ids of 0 or below are never real, so the edit is dropped without feedback.
            if (player == null || packet.mapId <= 0L || packet.waypointId <= 0L) {
                return;
            }

            // An empty stack means the player holds no accessible map with this id.
            ItemStack mapamundi = WaypointServerAccess.findAccessibleMap(player, packet.mapId);

            if (mapamundi.isEmpty()) {
                return;
            }

            // Saved data comes from the level the player is in now, so the waypoint is looked up
            // there, whatever dimension it stores.
            ServerLevel dimensionLevel = player.level();

            if (!WaypointServerAccess.storedCoordinatesAreValid(
                    packet.blockX,
                    packet.blockY,
                    packet.blockZ
            )) {
                return;
            }

            MapWaypointSavedData savedData = MapWaypointSavedData.get(dimensionLevel);
            // A null result means this map has no waypoint with that id in the current level's
            // data.
            MapWaypoint previousWaypoint = savedData.getWaypoint(packet.mapId, packet.waypointId);

            if (previousWaypoint == null) {
                return;
            }

            // tryParse returns null for a malformed id, and that value is passed on to
            // canUseServer as is.
            Identifier waypointDimensionId = Identifier.tryParse(previousWaypoint.dimensionId());

            if (!DimensionModuleRules.canUseServer(mapamundi, waypointDimensionId)) {
                player.sendOverlayMessage(Component.translatable(
                        "message.mapamundi.dimension_module.waypoint_blocked"
                ));
                return;
            }

            // The layer comes from the stored dimension and the new Y. Moving a waypoint up or
            // down can change its layer, but never its dimension.
            int newLayer = WaypointServerAccess.layerFor(
                    previousWaypoint.dimensionId(),
                    packet.blockY
            );

            // The new X and Z must be placeable on the recomputed layer. If not, the player sees
            // the unexplored message and the waypoint stays unchanged.
            if (!WaypointServerAccess.canPlaceManualWaypoint(
                    dimensionLevel,
                    packet.mapId,
                    previousWaypoint.dimensionId(),
                    newLayer,
                    packet.blockX,
                    packet.blockZ
            )) {
                player.sendOverlayMessage(Component.translatable(
                        "message.mapamundi.waypoint.unexplored"
                ));
                return;
            }

            // The update happens only after every check has passed, so a rejected edit leaves the
            // saved data untouched.
            savedData.update(
                    packet.mapId,
                    packet.waypointId,
                    packet.name,
                    newLayer,
                    packet.blockX,
                    packet.blockY,
                    packet.blockZ,
                    packet.icon
            );

            // If there is no server here, the saved data is still updated but no snapshots are
            // sent.
            MinecraftServer server = player.level().getServer();

            // The old layer is always rebroadcast, so clients refresh or drop the entry there. For
            // example, a move from layer 2 to 3 sends snapshots for 2 and 3 plus the map-wide
            // snapshot, while an edit within one layer sends one layer snapshot plus the map-wide
            // one.
            if (server != null) {
                WaypointServerAccess.broadcastSnapshot(
                        server,
                        packet.mapId,
                        previousWaypoint.dimensionId(),
                        previousWaypoint.layer()
                );

                if (newLayer != previousWaypoint.layer()) {
                    WaypointServerAccess.broadcastSnapshot(
                            server,
                            packet.mapId,
                            previousWaypoint.dimensionId(),
                            newLayer
                    );
                }

                WaypointServerAccess.broadcastAllSnapshot(server, packet.mapId);
            }
        });

        context.setPacketHandled(true);
    }
}
