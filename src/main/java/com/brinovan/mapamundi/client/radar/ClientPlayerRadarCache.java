package com.brinovan.mapamundi.client.radar;

import com.brinovan.mapamundi.network.packet.PlayerRadarSnapshotPacket;
import com.brinovan.mapamundi.radar.PlayerRadarEntry;

import java.util.List;

/**
 * Holds the latest full player snapshot. Each packet replaces everything, with no sequence check.
 */
public final class ClientPlayerRadarCache {
    private static final long EXPIRATION_NANOS = 2_000_000_000L;

    private static long mapId = -1L;
    private static String dimensionId = "";
    private static int radiusBlocks = 0;
    private static List<PlayerRadarEntry> players = List.of();
    private static long lastUpdateNanos = 0L;

    private ClientPlayerRadarCache() {
    }

    public static void apply(PlayerRadarSnapshotPacket packet) {
        mapId = packet.mapId();
        dimensionId = packet.dimensionId();
        radiusBlocks = packet.radiusBlocks();
        players = List.copyOf(packet.players());
        lastUpdateNanos = System.nanoTime();
    }

    /**
     * The layer is ignored; a snapshot matches on map and dimension only and expires after 2 s.
     */
    public static List<PlayerRadarEntry> getPlayers(long expectedMapId, String expectedDimensionId, int ignoredLayer) {
        if (expectedMapId != mapId || !expectedDimensionId.equals(dimensionId)) {
            return List.of();
        }

        if (System.nanoTime() - lastUpdateNanos > EXPIRATION_NANOS) {
            return List.of();
        }

        return players;
    }

    public static int getRadiusBlocks(long expectedMapId, String expectedDimensionId, int ignoredLayer) {
        // Reports 0 whenever no players would be shown, including on mismatch or expiry.
        return getPlayers(expectedMapId, expectedDimensionId, ignoredLayer).isEmpty() ? 0 : radiusBlocks;
    }

    public static void clear() {
        mapId = -1L;
        dimensionId = "";
        radiusBlocks = 0;
        players = List.of();
        lastUpdateNanos = 0L;
    }
}
