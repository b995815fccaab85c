/*
 * Carries the waypoints of one map from server to client as a flat list and hands the decoded list
 * to the client handler. The wire layout is the map id and a count, then for each waypoint its
 * ids, owner, name, dimension, layer, coordinates and icon byte. Encode and decode must keep
 * exactly this field order.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record AllWaypointsSnapshotPacket(long mapId, List<MapWaypoint> waypoints) {
    /**
     * Bounds dimension id strings on both sides: writeUtf refuses to encode a longer id and
     * readUtf rejects a longer one.
     */
    private static final int MAX_DIMENSION_LENGTH = 128;
    /**
     * Checked only on decode, before a list with that capacity is allocated.
     */
    private static final int MAX_WAYPOINTS = 4096;

    public AllWaypointsSnapshotPacket {
        // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
        // packet; List.copyOf rejects a null list or null elements.
        waypoints = List.copyOf(waypoints);
    }

    public static void encode(AllWaypointsSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeVarInt(packet.waypoints.size());
        for (MapWaypoint waypoint : packet.waypoints) {
            buffer.writeVarLong(waypoint.waypointId());
            buffer.writeVarLong(waypoint.mapId());
            buffer.writeUUID(waypoint.ownerId());
            buffer.writeUtf(waypoint.name(), MapWaypoint.MAX_NAME_LENGTH);
            buffer.writeUtf(waypoint.dimensionId(), MAX_DIMENSION_LENGTH);
            buffer.writeVarInt(waypoint.layer());
            buffer.writeInt(waypoint.blockX());
            buffer.writeInt(waypoint.blockY());
            buffer.writeInt(waypoint.blockZ());
            // The icon travels as its ordinal in one byte, so reordering WaypointIcon constants
            // changes what the byte means.
            buffer.writeByte(waypoint.icon().ordinal());
        }
    }

    public static AllWaypointsSnapshotPacket decode(FriendlyByteBuf buffer) {
        long mapId = buffer.readVarLong();
        int count = buffer.readVarInt();
        // Rejects a negative count, which a VarInt can decode, and any count above 4096 before
        // allocating; the exception makes ModNetwork disconnect the peer.
        if (count < 0 || count > MAX_WAYPOINTS) {
            throw new IllegalArgumentException("Cantidad de Waypoints inválida: " + count);
        }

        List<MapWaypoint> waypoints = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            long waypointId = buffer.readVarLong();
            long waypointMapId = buffer.readVarLong();
            UUID ownerId = buffer.readUUID();
            String name = buffer.readUtf(MapWaypoint.MAX_NAME_LENGTH);
            String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
            int layer = buffer.readVarInt();
            int x = buffer.readInt();
            int y = buffer.readInt();
            int z = buffer.readInt();
            WaypointIcon icon = WaypointIcon.byNetworkId(buffer.readUnsignedByte());
            waypoints.add(new MapWaypoint(waypointId, waypointMapId, ownerId, name, dimensionId, layer, x, y, z, icon));
        }

        return new AllWaypointsSnapshotPacket(mapId, waypoints);
    }

    public static void handle(AllWaypointsSnapshotPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        // enqueueWork runs this at once, on whichever thread delivered the payload.
        context.enqueueWork(() -> ClientPacketHandlers.handleAllWaypointsSnapshot(packet));
        context.setPacketHandled(true);
    }
}
