/*
 * Sends the client a full list of nearby players for one map, dimension and layer radar, each with
 * UUID, name and exact double coordinates. The constructor normalizes the input. encode writes at
 * most MAX_PLAYERS entries, and decode rejects a larger count and reads the fields in the same
 * order. handle queues the packet for ClientPacketHandlers.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.radar.PlayerRadarEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record PlayerRadarSnapshotPacket(
    long mapId,
    String dimensionId,
    int layer,
    int radiusBlocks,
    List<PlayerRadarEntry> players
) {
    private static final int MAX_DIMENSION_LENGTH = 128;
    /**
     * encode truncates to this count and decode rejects anything above it, so every packet this
     * encoder writes decodes successfully.
     */
    private static final int MAX_PLAYERS = 128;

    /**
     * A null dimension becomes empty and a negative radius becomes 0. The player list becomes an
     * unmodifiable copy, which throws on a null list or element.
     */
    public PlayerRadarSnapshotPacket {
        dimensionId = dimensionId != null ? dimensionId : "";
        radiusBlocks = Math.max(0, radiusBlocks);
        players = List.copyOf(players);
    }

    public static void encode(
        final PlayerRadarSnapshotPacket packet,
        final FriendlyByteBuf buffer
    ) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
        buffer.writeVarInt(packet.radiusBlocks);

        // Players past the cap are dropped silently, in list order; 150 entries send only the
        // first 128.
        final int count = Math.min(MAX_PLAYERS, packet.players.size());
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            final PlayerRadarEntry entry = packet.players.get(index);
            buffer.writeUUID(entry.playerId());
            buffer.writeUtf(entry.playerName(), PlayerRadarEntry.MAX_NAME_LENGTH);
            // Unlike the mob radar delta, player positions are sent as full eight-byte doubles, so
            // there is no rounding.
            buffer.writeDouble(entry.blockX());
            buffer.writeDouble(entry.blockY());
            buffer.writeDouble(entry.blockZ());
        }
    }

    public static PlayerRadarSnapshotPacket decode(final FriendlyByteBuf buffer) {
        final long mapId = buffer.readVarLong();
        final String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        final int layer = buffer.readVarInt();
        final int radiusBlocks = buffer.readVarInt();
        final int count = buffer.readVarInt();
        // The count is validated before allocation, and negative values from a corrupt VarInt are
        // rejected as well.
        if (count < 0 || count > MAX_PLAYERS) {
            throw new IllegalArgumentException("Cantidad de jugadores inválida: " + count);
        }

        final List<PlayerRadarEntry> players = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            final UUID playerId = buffer.readUUID();
            final String playerName = buffer.readUtf(PlayerRadarEntry.MAX_NAME_LENGTH);
            final double blockX = buffer.readDouble();
            final double blockY = buffer.readDouble();
            final double blockZ = buffer.readDouble();
            players.add(new PlayerRadarEntry(playerId, playerName, blockX, blockY, blockZ));
        }

        return new PlayerRadarSnapshotPacket(
            mapId,
            dimensionId,
            layer,
            radiusBlocks,
            players
        );
    }

    public static void handle(
        final PlayerRadarSnapshotPacket packet,
        final Supplier<LegacyNetworkContext> contextSupplier
    ) {
        final LegacyNetworkContext context = contextSupplier.get();
        // Queued so the client handler runs as context work rather than inline; the packet is
        // marked handled at once.
        context.enqueueWork(() -> ClientPacketHandlers.handlePlayerRadarSnapshot(packet));
        context.setPacketHandled(true);
    }
}
