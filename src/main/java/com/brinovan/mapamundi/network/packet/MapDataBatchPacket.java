/*
 * Carries compressed map blobs for one map, dimension and layer from the server to the client. The
 * server side calls createBatches to split a transfer list into groups bounded by count and
 * estimated size. encode writes a header and then each transfer's coordinates, revision and bytes.
 * decode reads the same fields in the same order and enforces limits on the count, the revision
 * and the blob sizes. handle queues the decoded packet for ClientPacketHandlers through the
 * network context.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataTransfer;
import com.brinovan.mapamundi.network.LegacyNetworkContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public final class MapDataBatchPacket {
    /**
     * Bounds the dimension id on both writeUtf and readUtf, so write and read use the same limit.
     */
    private static final int MAX_DIMENSION_LENGTH = 128;
    /**
     * createBatches closes a batch once it holds this many transfers, and decode rejects a larger
     * count, so every batch built here passes decode's count check.
     */
    private static final int MAX_TRANSFERS = 64;
    /**
     * decode rejects a single blob longer than this.
     */
    private static final int MAX_SINGLE_BLOB_BYTES = 256 * 1024;
    /**
     * decode keeps a running total of blob bytes in one packet and checks it against this before
     * allocating each array.
     */
    private static final int MAX_PACKET_DATA_BYTES = 512 * 1024;
    /**
     * This is a soft target compared against estimatedNetworkBytes, not a hard cap: one transfer
     * larger than it still goes out alone in its own batch.
     */
    private static final int TARGET_BATCH_BYTES = 128 * 1024;

    private final MapDataMode mode;
    private final long mapId;
    private final String dimensionId;
    private final int layer;
    private final List<MapDataTransfer> transfers;

    public MapDataBatchPacket(
        final MapDataMode mode,
        final long mapId,
        final String dimensionId,
        final int layer,
        final List<MapDataTransfer> transfers
    ) {
        this.mode = mode;
        this.mapId = mapId;
        this.dimensionId = dimensionId;
        this.layer = layer;
        // The packet keeps an unmodifiable copy, so later edits to the caller's list cannot change
        // it; List.copyOf also throws on a null list or a null element.
        this.transfers = List.copyOf(transfers);
    }

    public MapDataMode getMode() {
        return mode;
    }

    public long getMapId() {
        return mapId;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public int getLayer() {
        return layer;
    }

    public List<MapDataTransfer> getTransfers() {
        return transfers;
    }

    /**
     * Fills batches greedily in input order and starts a new one when adding the next transfer
     * would reach 64 transfers or push the estimate past the target. For example, estimates of
     * 100, 50 and 200 KiB produce three packets. 100 + 50 exceeds 128, so the first packet holds
     * only 100; 50 + 200 exceeds 128, so the second holds only 50; the third holds 200.
     */
    public static List<MapDataBatchPacket> createBatches(
        final MapDataMode mode,
        final long mapId,
        final String dimensionId,
        final int layer,
        final List<MapDataTransfer> transfers
    ) {
        // An empty input produces no packets at all, rather than one empty batch.
        if (transfers.isEmpty()) {
            return List.of();
        }

        final List<MapDataBatchPacket> packets = new ArrayList<>();
        List<MapDataTransfer> currentBatch = new ArrayList<>();
        int currentBytes = 0;

        for (final MapDataTransfer transfer : transfers) {
            final int transferBytes = transfer.estimatedNetworkBytes();
            // The non-empty test stops an oversized first transfer from flushing an empty batch;
            // such a transfer is simply added, and the next transfer triggers the flush.
            if (!currentBatch.isEmpty()
                && (currentBatch.size() >= MAX_TRANSFERS
                    || currentBytes + transferBytes > TARGET_BATCH_BYTES)) {
                packets.add(new MapDataBatchPacket(mode, mapId, dimensionId, layer, currentBatch));
                currentBatch = new ArrayList<>();
                currentBytes = 0;
            }
            currentBatch.add(transfer);
            currentBytes += transferBytes;
        }

        // Flushes the last, partly filled batch, which the loop never closes itself.
        if (!currentBatch.isEmpty()) {
            packets.add(new MapDataBatchPacket(mode, mapId, dimensionId, layer, currentBatch));
        }

        return packets;
    }

    public static void encode(final MapDataBatchPacket packet, final FriendlyByteBuf buffer) {
        // The mode is written as its ordinal byte, so reordering the MapDataMode constants changes
        // what decode's byId maps each byte to. The field order below must match decode exactly.
        buffer.writeByte(packet.mode.ordinal());
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
        buffer.writeVarInt(packet.transfers.size());
        for (final MapDataTransfer transfer : packet.transfers) {
            buffer.writeInt(transfer.x());
            buffer.writeInt(transfer.z());
            buffer.writeVarInt(transfer.revision());
            final byte[] data = transfer.compressedData();
            buffer.writeVarInt(data.length);
            buffer.writeBytes(data);
        }
    }

    public static MapDataBatchPacket decode(final FriendlyByteBuf buffer) {
        final MapDataMode mode = MapDataMode.byId(buffer.readUnsignedByte());
        final long mapId = buffer.readVarLong();
        final String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        final int layer = buffer.readVarInt();
        final int count = buffer.readVarInt();
        // The count is checked before the list is sized from it, so a corrupt or oversized count
        // cannot force a large allocation.
        if (count < 0 || count > MAX_TRANSFERS) {
            throw new IllegalArgumentException("Cantidad de transferencias V3 inválida");
        }

        final List<MapDataTransfer> transfers = new ArrayList<>(count);
        int totalBytes = 0;
        for (int index = 0; index < count; index++) {
            final int x = buffer.readInt();
            final int z = buffer.readInt();
            final int revision = buffer.readVarInt();
            final int length = buffer.readVarInt();
            // Each blob must have a positive revision and a non-empty length within both byte
            // limits before its array is allocated. Because each length is at most 256 KiB and the
            // total at most 512 KiB, the sum cannot overflow. For example, three 200 KiB blobs
            // fail on the third, since 600 KiB is more than 512 KiB.
            if (revision <= 0
                || length <= 0
                || length > MAX_SINGLE_BLOB_BYTES
                || totalBytes + length > MAX_PACKET_DATA_BYTES) {
                throw new IllegalArgumentException("Blob V3 inválido");
            }
            final byte[] data = new byte[length];
            buffer.readBytes(data);
            totalBytes += length;
            transfers.add(new MapDataTransfer(x, z, revision, data));
        }

        return new MapDataBatchPacket(mode, mapId, dimensionId, layer, transfers);
    }

    public static void handle(
        final MapDataBatchPacket packet,
        final Supplier<LegacyNetworkContext> contextSupplier
    ) {
        final LegacyNetworkContext context = contextSupplier.get();
        // The client update runs as queued work instead of inside the decode path, and the packet
        // is marked handled right away.
        context.enqueueWork(() -> ClientPacketHandlers.handleMapDataBatch(packet));
        context.setPacketHandled(true);
    }
}
