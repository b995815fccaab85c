/*
 * Every fifth tick of each server player, sends that player a snapshot of other nearby players,
 * but only while RadarMapAccess finds a map carrying the player-radar module. Candidates in the
 * same level are filtered, kept within the context's horizontal radius, sorted nearest first,
 * capped and sent as one PlayerRadarSnapshotPacket. LAST_ACTIVE_MAP links the successful path to
 * clearPreviousSnapshot. When the map stops resolving, exactly one empty snapshot is sent for the
 * last map id, then nothing until it resolves again.
 */
package com.brinovan.mapamundi.radar;

import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.PlayerRadarSnapshotPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class PlayerRadarServerEvents {
    /**
     * Tested against the viewer's own tickCount, so viewers who joined at different times update
     * on different ticks rather than all together.
     */
    private static final int UPDATE_INTERVAL_TICKS = 5;
    /**
     * Only the nearest this many players are kept, because the list is sorted before the cut.
     */
    private static final int MAX_PLAYERS_PER_SNAPSHOT = 128;
    private static final int PLAYER_RADAR_MASK = MapModule.PLAYER_RADAR.mask();
    /**
     * Keyed by viewer UUID. An entry is removed when that viewer's context fails to resolve, so it
     * marks a map that still needs one clearing packet, or when the viewer logs out.
     */
    private static final Map<UUID, Long> LAST_ACTIVE_MAP = new HashMap<>();

    private PlayerRadarServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The ServerPlayer pattern also filters out ticks for non-server player entities.
        if (!(event.getEntity() instanceof ServerPlayer viewer) || viewer.tickCount % UPDATE_INTERVAL_TICKS != 0) {
            return;
        }

        RadarMapAccess.RadarContext context = RadarMapAccess.resolveContext(viewer, PLAYER_RADAR_MASK);
        if (context == null) {
            clearPreviousSnapshot(viewer);
            return;
        }

        long mapId = context.mapId();
        // Recorded on every successful tick so that a later failed resolve knows which map id to
        // clear.
        LAST_ACTIVE_MAP.put(viewer.getUUID(), mapId);

        ServerLevel level = context.level();
        int layer = context.layer();
        int radiusBlocks = context.radiusBlocks();
        // Squared distances avoid a square root per candidate. For example, 8 chunks gives 128
        // blocks and a limit of 16384.
        double radiusSquared = (double) radiusBlocks * radiusBlocks;

        List<Candidate> candidates = new ArrayList<>();
        for (ServerPlayer candidate : level.players()) {
            // Skips the viewer, removed players, spectators, crouching players and anyone
            // invisible to this viewer.
            if (candidate == viewer
                    || candidate.isRemoved()
                    || candidate.isSpectator()
                    || candidate.isCrouching()
                    || candidate.isInvisibleTo(viewer)) {
                continue;
            }

            // Only X and Z count, so height difference is ignored. A player 30 blocks east and 40
            // north gives 900 + 1600 = 2500, which is 50 blocks and inside a 128 block radius at
            // any Y.
            double deltaX = candidate.getX() - viewer.getX();
            double deltaZ = candidate.getZ() - viewer.getZ();
            double horizontalDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
            if (horizontalDistanceSquared > radiusSquared) {
                continue;
            }

            candidates.add(new Candidate(candidate, horizontalDistanceSquared));
        }

        candidates.sort(Comparator.comparingDouble(Candidate::distanceSquared));
        int count = Math.min(MAX_PLAYERS_PER_SNAPSHOT, candidates.size());
        List<PlayerRadarEntry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ServerPlayer candidate = candidates.get(index).player();
            entries.add(new PlayerRadarEntry(
                    candidate.getUUID(),
                    candidate.getName().getString(),
                    candidate.getX(),
                    candidate.getY(),
                    candidate.getZ()));
        }

        // Sent on every update even when no one is in range, in which case the entry list is
        // empty.
        ModNetwork.sendToPlayer(viewer, new PlayerRadarSnapshotPacket(
                mapId,
                context.dimensionId(),
                layer,
                radiusBlocks,
                entries));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this removal, the entry for a departed viewer would stay in the static map.
        LAST_ACTIVE_MAP.remove(event.getEntity().getUUID());
    }

    /**
     * Removing the entry first means a second failed tick finds null and sends nothing. Layer and
     * dimension come from the viewer's current level, since no context exists. The radius is 0 and
     * the list is empty.
     */
    private static void clearPreviousSnapshot(ServerPlayer viewer) {
        Long previousMapId = LAST_ACTIVE_MAP.remove(viewer.getUUID());
        if (previousMapId == null) {
            return;
        }

        ServerLevel level = viewer.level();
        int layer = RadarMapAccess.resolveLayer(level, viewer.getY());
        ModNetwork.sendToPlayer(viewer, new PlayerRadarSnapshotPacket(
                previousMapId,
                RadarMapAccess.dimensionId(level),
                layer,
                0,
                List.of()));
    }

    /**
     * Carries the distance computed during filtering so the sort does not recompute it.
     */
    private record Candidate(ServerPlayer player, double distanceSquared) {
    }
}
