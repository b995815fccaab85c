/*
 * Delivers to the client the waypoints of one map, dimension and layer as a single list. Encode
 * writes the header fields first, then a count, then each waypoint's fields in a fixed order that
 * decode mirrors. Decode throws for a count outside 0 through MAX_WAYPOINTS before it allocates
 * anything. Handle passes the result to ClientPacketHandlers.handleWaypointSnapshot on the work
 * queue.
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

public record WaypointSnapshotPacket(
        long mapId,
        String dimensionId,
        int layer,
        List<MapWaypoint> waypoints
) {
    private static final int MAX_DIMENSION_LENGTH = 128;
    private static final int MAX_WAYPOINTS = 4096;

    public WaypointSnapshotPacket {
        // List.copyOf makes the list unmodifiable and separate from the caller's. Unlike the ping
        // snapshot, a null list is not replaced here, and List.copyOf throws NullPointerException
        // for it.
        waypoints = List.copyOf(waypoints);
    }

    public static void encode(WaypointSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
        // Encode writes the full size with no cap, but the receiver accepts only 0 through 4096.
        // Callers must keep each snapshot within that size.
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
            // The icon is written as its ordinal and read back through WaypointIcon.byNetworkId,
            // so the two must agree.
            buffer.writeByte(waypoint.icon().ordinal());
        }
    }

    public static WaypointSnapshotPacket decode(FriendlyByteBuf buffer) {
        long mapId = buffer.readVarLong();
        String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        int layer = buffer.readVarInt();
        int waypointCount = buffer.readVarInt();

        // The count is checked before the list is sized, so a huge or negative count from the wire
        // aborts decoding with IllegalArgumentException instead of allocating.
        if (waypointCount < 0 || waypointCount > MAX_WAYPOINTS) {
            throw new IllegalArgumentException("Cantidad de Waypoints inválida: " + waypointCount);
        }

        List<MapWaypoint> waypoints = new ArrayList<>(waypointCount);

        for (int index = 0; index < waypointCount; index++) {
            long waypointId = buffer.readVarLong();
            // Each entry carries its own map id, dimension and layer, read apart from the header
            // values, and decode does not compare the two.
            long entryMapId = buffer.readVarLong();
            UUID ownerId = buffer.readUUID();
            String name = buffer.readUtf(MapWaypoint.MAX_NAME_LENGTH);
            String entryDimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
            int entryLayer = buffer.readVarInt();
            int blockX = buffer.readInt();
            int blockY = buffer.readInt();
            int blockZ = buffer.readInt();
            WaypointIcon icon =
                    WaypointIcon.byNetworkId(buffer.readUnsignedByte());

            waypoints.add(new MapWaypoint(
                    waypointId,
                    entryMapId,
                    ownerId,
                    name,
                    entryDimensionId,
                    entryLayer,
                    blockX,
                    blockY,
                    blockZ,
                    icon
            ));
        }

        // The record constructor copies this list again into an unmodifiable one.
        return new WaypointSnapshotPacket(
                mapId,
                dimensionId,
                layer,
                waypoints
        );
    }

    public static void handle(WaypointSnapshotPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();

        // The snapshot is applied inside the queued work, and the packet is marked handled before
        // that work runs.
        context.enqueueWork(() -> ClientPacketHandlers.handleWaypointSnapshot(packet));

        context.setPacketHandled(true);
    }
}
