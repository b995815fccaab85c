/*
 * Tells the client to mark one waypoint as its destination, or to clear it, where a null waypoint
 * means clear. The wire form starts with a presence flag. When the flag is true, all waypoint
 * fields follow in a fixed order that decode mirrors. Handle passes the result to
 * ClientPacketHandlers.handleWaypointDestination on the work queue.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record SetWaypointDestinationPacket(MapWaypoint waypoint) {
    private static final int MAX_DIMENSION_LENGTH = 128;

    /**
     * Clearing is a null waypoint, which encode writes as a single false flag and nothing else.
     */
    public static SetWaypointDestinationPacket clearDestination() {
        return new SetWaypointDestinationPacket(null);
    }

    public static SetWaypointDestinationPacket mark(MapWaypoint waypoint) {
        return new SetWaypointDestinationPacket(waypoint);
    }

    public static void encode(SetWaypointDestinationPacket packet, FriendlyByteBuf buffer) {
        boolean hasWaypoint = packet.waypoint != null;

        buffer.writeBoolean(hasWaypoint);

        // With no waypoint only the flag is written, so decode must stop right after reading it.
        if (!hasWaypoint) {
            return;
        }

        MapWaypoint waypoint = packet.waypoint;

        buffer.writeVarLong(waypoint.waypointId());
        buffer.writeVarLong(waypoint.mapId());
        buffer.writeUUID(waypoint.ownerId());
        buffer.writeUtf(waypoint.name(), MapWaypoint.MAX_NAME_LENGTH);
        buffer.writeUtf(waypoint.dimensionId(), MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(waypoint.layer());
        buffer.writeInt(waypoint.blockX());
        buffer.writeInt(waypoint.blockY());
        buffer.writeInt(waypoint.blockZ());

        // The icon goes out as its ordinal, but decode maps it back through
        // WaypointIcon.byNetworkId. Those ids must therefore follow the enum order.
        buffer.writeByte(waypoint.icon().ordinal());
    }

    public static SetWaypointDestinationPacket decode(FriendlyByteBuf buffer) {
        // A false flag means no fields follow, and the result is the same clearing packet that
        // clearDestination builds.
        if (!buffer.readBoolean()) {
            return clearDestination();
        }

        long waypointId = buffer.readVarLong();
        long mapId = buffer.readVarLong();
        UUID ownerId = buffer.readUUID();
        String name = buffer.readUtf(MapWaypoint.MAX_NAME_LENGTH);
        String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        int layer = buffer.readVarInt();
        int blockX = buffer.readInt();
        int blockY = buffer.readInt();
        int blockZ = buffer.readInt();
        // Every field is read in exactly the order encode writes it. Reading one out of place
        // would misalign all the fields after it.
        WaypointIcon icon = WaypointIcon.byNetworkId(buffer.readUnsignedByte());

        return mark(new MapWaypoint(
                waypointId,
                mapId,
                ownerId,
                name,
                dimensionId,
                layer,
                blockX,
                blockY,
                blockZ,
                icon
        ));
    }

    public static void handle(SetWaypointDestinationPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();

        context.enqueueWork(() -> ClientPacketHandlers.handleWaypointDestination(packet));

        context.setPacketHandled(true);
    }
}
