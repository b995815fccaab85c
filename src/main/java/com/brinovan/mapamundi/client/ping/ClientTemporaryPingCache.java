/*
 * Keeps the latest temporary pings sent by the server and expires them locally by game time. apply
 * replaces the whole set and turns each ping's remaining ticks into an absolute expiry tick. tick
 * must run regularly to drop expired entries, and it empties the cache when no level is loaded.
 * getForDimension filters the set for drawing, and a revision counter rises on each change so
 * readers can detect updates.
 */
package com.brinovan.mapamundi.client.ping;

import com.brinovan.mapamundi.network.packet.TemporaryPingSnapshotPacket;
import com.brinovan.mapamundi.ping.TemporaryPingData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientTemporaryPingCache {
    /**
     * Keyed by owner id, so a later ping from the same owner in one snapshot replaces the earlier
     * one. Insertion order carries through to getForDimension results.
     */
    private static final Map<UUID, CachedPing> PINGS = new LinkedHashMap<>();
    private static int revision;

    private ClientTemporaryPingCache() {
    }

    public static void apply(TemporaryPingSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded the base is 0, but tick clears those entries at its next call while
        // the level is still absent.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        PINGS.clear();
        for (TemporaryPingData ping : packet.pings()) {
            // Pings with zero or negative remaining time are dropped.
            if (ping.remainingTicks() > 0) {
                PINGS.put(ping.ownerId(), new CachedPing(ping, now + ping.remainingTicks()));
            }
        }
        // The counter rises on every snapshot, even when the contents are the same.
        revision++;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            if (!PINGS.isEmpty()) {
                PINGS.clear();
                revision++;
            }
            return;
        }
        long now = minecraft.level.getGameTime();
        // Expiry is inclusive: a ping due at tick 1200 is removed once game time reaches 1200.
        if (PINGS.values().removeIf(ping -> ping.expiresAtClientTick <= now)) {
            revision++;
        }
    }

    public static List<TemporaryPingData> getForDimension(String dimensionId) {
        return PINGS.values().stream()
                .map(CachedPing::data)
                .filter(ping -> ping.dimensionId().equals(dimensionId))
                .toList();
    }

    public static int getRevision() {
        return revision;
    }

    private record CachedPing(TemporaryPingData data, long expiresAtClientTick) {
    }
}
