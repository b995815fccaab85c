/*
 * Sends the client a list of temporary pings, each with owner, dimension, block position and
 * remaining ticks. The constructor turns a null list into an empty one and copies any other list.
 * Encode writes at most MAX_PINGS entries, and decode reads them back under the same cap. Handle
 * gives the list to ClientPacketHandlers.handleTemporaryPingSnapshot on the work queue.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.ping.TemporaryPingData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record TemporaryPingSnapshotPacket(List<TemporaryPingData> pings) {
    private static final int MAX_PINGS = 128;

    public TemporaryPingSnapshotPacket {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet.
        pings = pings == null ? List.of() : List.copyOf(pings);
    }

    public static void encode(TemporaryPingSnapshotPacket packet, FriendlyByteBuf buffer) {
        // Pings beyond the cap are dropped on send without error. For example, 200 pings write a
        // count of 128 and only the first 128 entries.
        int count = Math.min(MAX_PINGS, packet.pings.size());
        buffer.writeVarInt(count);

        for (int index = 0; index < count; index++) {
            TemporaryPingData ping = packet.pings.get(index);
            buffer.writeUUID(ping.ownerId());
            buffer.writeUtf(ping.ownerName(), TemporaryPingData.MAX_OWNER_NAME);
            buffer.writeUtf(ping.dimensionId(), TemporaryPingData.MAX_DIMENSION_ID);
            buffer.writeInt(ping.blockX());
            buffer.writeInt(ping.blockY());
            buffer.writeInt(ping.blockZ());
            // A negative remaining time is sent as 0 ticks.
            buffer.writeVarInt(Math.max(0, ping.remainingTicks()));
        }
    }

    public static TemporaryPingSnapshotPacket decode(FriendlyByteBuf buffer) {
        // The received count is clamped to 0 through 128, the same cap encode uses, so a bad count
        // never sizes a large list.
        int count = Math.min(MAX_PINGS, Math.max(0, buffer.readVarInt()));
        List<TemporaryPingData> pings = new ArrayList<>(count);

        for (int index = 0; index < count; index++) {
            UUID ownerId = buffer.readUUID();
            String ownerName = buffer.readUtf(TemporaryPingData.MAX_OWNER_NAME);
            String dimensionId = buffer.readUtf(TemporaryPingData.MAX_DIMENSION_ID);
            int blockX = buffer.readInt();
            int blockY = buffer.readInt();
            int blockZ = buffer.readInt();
            int remainingTicks = buffer.readVarInt();
            pings.add(new TemporaryPingData(
                    ownerId,
                    ownerName,
                    dimensionId,
                    blockX,
                    blockY,
                    blockZ,
                    remainingTicks
            ));
        }

        return new TemporaryPingSnapshotPacket(pings);
    }

    public static void handle(TemporaryPingSnapshotPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandlers.handleTemporaryPingSnapshot(packet));
        context.setPacketHandled(true);
    }
}
