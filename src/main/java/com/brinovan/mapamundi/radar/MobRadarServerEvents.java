/*
 * Streams a mob radar to each player as delta packets. Every tenth tick of each player, staggered
 * by entity id, it resolves a radar context through RadarMapAccess. It then collects the nearest
 * passive or neutral mobs and the nearest hostile mobs in the same layer, up to 128 of each, and
 * diffs them against that player's stored ViewerState. New or changed mobs go out as additions,
 * mobs that moved at least 0.25 blocks as movements, and mobs no longer selected as removals. Each
 * packet carries a sequence number that rises per viewer. A change of map, dimension, layer,
 * radius or enabled categories resets the diff, and losing the context sends a clear packet.
 */
package com.brinovan.mapamundi.radar;

import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModuleAccess;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.MobRadarDeltaPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class MobRadarServerEvents {
    private static final int UPDATE_INTERVAL_TICKS = 10;
    private static final int MOB_RADAR_MASK = MapModule.PASSIVE_NEUTRAL_RADAR.mask()
            | MapModule.HOSTILE_RADAR.mask();
    private static final int MAX_PASSIVE_NEUTRAL = 128;
    private static final int MAX_HOSTILE = 128;
    /**
     * Vertical window around the viewer's bounding box centre: mobs whose centre is more than 20
     * blocks below or 30 above are ignored.
     */
    private static final double MAX_BLOCKS_BELOW = 20.0D;
    private static final double MAX_BLOCKS_ABOVE = 30.0D;
    private static final double MOVEMENT_THRESHOLD = 0.25D;
    /**
     * Squared threshold of 0.0625, compared with squared distance so no square root is needed.
     */
    private static final double MOVEMENT_THRESHOLD_SQUARED = MOVEMENT_THRESHOLD * MOVEMENT_THRESHOLD;

    /**
     * Last state sent to each viewer, keyed by UUID; every delta is computed against this and it
     * must be removed whenever the client is told to clear.
     */
    private static final Map<UUID, ViewerState> VIEWER_STATES = new HashMap<>();

    private MobRadarServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        // Adding the entity id spreads viewers across different ticks; floorMod keeps the result
        // non-negative. Example: id 7 at tickCount 3 gives 10 mod 10 = 0, so this viewer updates.
        if (Math.floorMod(viewer.tickCount + viewer.getId(), UPDATE_INTERVAL_TICKS) != 0) {
            return;
        }

        RadarMapAccess.RadarContext context = RadarMapAccess.resolveContext(viewer, MOB_RADAR_MASK);
        if (context == null) {
            clearPreviousState(viewer);
            return;
        }

        ItemStack map = context.map();
        boolean passiveNeutralEnabled = ModuleAccess.isEnabledServer(map, MapModule.PASSIVE_NEUTRAL_RADAR);
        boolean hostileEnabled = ModuleAccess.isEnabledServer(map, MapModule.HOSTILE_RADAR);
        if (!passiveNeutralEnabled && !hostileEnabled) {
            clearPreviousState(viewer);
            return;
        }

        ServerLevel level = context.level();
        long mapId = context.mapId();
        String dimensionId = context.dimensionId();
        int layer = context.layer();
        int radiusBlocks = context.radiusBlocks();
        var previous = VIEWER_STATES.get(viewer.getUUID());
        // Any settings change makes the client's current list incomparable, so every selected mob
        // is resent as an addition and no removals are computed.
        boolean reset = previous == null
                || !previous.matches(mapId, dimensionId, layer, radiusBlocks, passiveNeutralEnabled, hostileEnabled);
        List<Candidate> selected = collectNearestMobs(viewer, radiusBlocks, layer, passiveNeutralEnabled, hostileEnabled);
        Map<Integer, ServerMobState> nextMobs = new HashMap<>(selected.size());
        List<MobRadarDeltaPacket.Addition> additions = new ArrayList<>();
        List<MobRadarDeltaPacket.Movement> movements = new ArrayList<>();
        List<Integer> removals = new ArrayList<>();
        Set<Integer> currentIds = new HashSet<>(selected.size());

        for (Candidate candidate : selected) {
            Mob mob = candidate.mob();
            int entityId = mob.getId();
            currentIds.add(entityId);
            ServerMobState old = reset || previous == null ? null : previous.mobs().get(entityId);
            // Both checks are needed because resolveName reads getCustomName whenever this flag is
            // true.
            boolean customNamed = mob.hasCustomName() && mob.getCustomName() != null;
            String displayName = resolveName(mob, old, customNamed);

            if (old == null) {
                additions.add(new MobRadarDeltaPacket.Addition(
                        entityId,
                        displayName,
                        !customNamed,
                        mob.getX(),
                        mob.getY(),
                        mob.getZ(),
                        candidate.hostile()
                ));
                nextMobs.put(entityId, ServerMobState.from(mob, displayName, customNamed, candidate.hostile()));
                continue;
            }

            // A changed category, custom-name flag or name resends the full addition, which also
            // resets the stored last sent position.
            boolean metadataChanged = old.hostile() != candidate.hostile()
                    || old.customNamed() != customNamed
                    || !old.displayName().equals(displayName);
            if (metadataChanged) {
                additions.add(new MobRadarDeltaPacket.Addition(
                        entityId,
                        displayName,
                        !customNamed,
                        mob.getX(),
                        mob.getY(),
                        mob.getZ(),
                        candidate.hostile()
                ));
                nextMobs.put(entityId, ServerMobState.from(mob, displayName, customNamed, candidate.hostile()));
                continue;
            }

            // Distance is measured from the last position sent, not the last tick, so slow drift
            // accumulates. Example: 0.1 blocks per update is sent on the third update, at 0.3
            // blocks.
            double deltaX = mob.getX() - old.lastSentX();
            double deltaY = mob.getY() - old.lastSentY();
            double deltaZ = mob.getZ() - old.lastSentZ();
            double movementSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (movementSquared >= MOVEMENT_THRESHOLD_SQUARED) {
                movements.add(new MobRadarDeltaPacket.Movement(
                        entityId,
                        mob.getX(),
                        mob.getY(),
                        mob.getZ()
                ));
                nextMobs.put(entityId, old.withSentPosition(mob.getX(), mob.getY(), mob.getZ()));
            } else {
                // The old state is kept unchanged so its last sent position stays the reference
                // for the next comparison.
                nextMobs.put(entityId, old);
            }
        }

        // On reset no removals are listed; the reset flag in the packet marks the change instead.
        if (!reset && previous != null) {
            for (Integer oldId : previous.mobs().keySet()) {
                if (!currentIds.contains(oldId)) {
                    removals.add(oldId);
                }
            }
        }

        // The first packet to a viewer has sequence 1. After Integer.MAX_VALUE it wraps back to 1
        // instead of overflowing to a negative number.
        int sequence = previous == null ? 1
                : previous.sequence() == Integer.MAX_VALUE ? 1 : previous.sequence() + 1;
        ViewerState next = new ViewerState(
                mapId,
                dimensionId,
                layer,
                radiusBlocks,
                passiveNeutralEnabled,
                hostileEnabled,
                sequence,
                Map.copyOf(nextMobs)
        );
        VIEWER_STATES.put(viewer.getUUID(), next);

        // Sent on each cycle that reaches this point, even when all three lists are empty. The
        // second flag is false here; clearPreviousState is the only place it is true.
        ModNetwork.sendToPlayer(viewer, new MobRadarDeltaPacket(
                mapId,
                dimensionId,
                layer,
                radiusBlocks,
                passiveNeutralEnabled,
                hostileEnabled,
                sequence,
                reset,
                false,
                additions,
                movements,
                removals
        ));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            VIEWER_STATES.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VIEWER_STATES.clear();
    }

    /**
     * Queries a box that is square horizontally and clamped vertically. It then applies the exact
     * horizontal circle, the centre-height window and the layer match. Survivors go into bounded
     * queues, and the result is passive or neutral mobs first, then hostile, each group nearest
     * first.
     */
    private static List<Candidate> collectNearestMobs(
            ServerPlayer viewer,
            int radiusBlocks,
            int layer,
            boolean passiveNeutralEnabled,
            boolean hostileEnabled
    ) {
        ServerLevel level = viewer.level();
        double radiusSquared = (double) radiusBlocks * radiusBlocks;
        AABB viewerBox = viewer.getBoundingBox();
        double viewerCenterY = (viewerBox.minY + viewerBox.maxY) * 0.5;
        double minimumMobCenterY = viewerCenterY - MAX_BLOCKS_BELOW;
        double maximumMobCenterY = viewerCenterY + MAX_BLOCKS_ABOVE;
        // Clamps the search to the dimension's vertical extent, from minY up to minY + height.
        double searchMinimumY = Math.max(level.dimensionType().minY(), minimumMobCenterY);
        double searchMaximumY = Math.min(
                level.dimensionType().minY() + level.dimensionType().height(),
                maximumMobCenterY
        );

        AABB searchArea = new AABB(
                viewer.getX() - radiusBlocks,
                searchMinimumY,
                viewer.getZ() - radiusBlocks,
                viewer.getX() + radiusBlocks,
                searchMaximumY,
                viewer.getZ() + radiusBlocks
        );

        Comparator<Candidate> nearestFirst = Comparator
                .comparingDouble(Candidate::distanceSquared)
                .thenComparingInt(Candidate::encounterOrder);
        // Reversing puts the farthest candidate at the queue head, so offerNearest can inspect and
        // evict it cheaply.
        Comparator<Candidate> farthestFirst = nearestFirst.reversed();

        PriorityQueue<Candidate> passiveNeutral = new PriorityQueue<>(MAX_PASSIVE_NEUTRAL + 1, farthestFirst);
        PriorityQueue<Candidate> hostile = new PriorityQueue<>(MAX_HOSTILE + 1, farthestFirst);

        List<Mob> mobs = level.getEntitiesOfClass(
                Mob.class,
                searchArea,
                entity -> entity.isAlive()
                        && !entity.isRemoved()
                        && !entity.isInvisibleTo(viewer)
        );
        // Encounter order breaks ties between equal distances in the order the entity query
        // returned the mobs.
        int encounterOrder = 0;

        for (Mob mob : mobs) {
            int currentEncounterOrder = encounterOrder++;
            AABB mobBox = mob.getBoundingBox();
            double mobCenterY = (mobBox.minY + mobBox.maxY) * 0.5;
            // The box query also matches mobs that only overlap it, so the centre height is
            // checked exactly here.
            if (mobCenterY < minimumMobCenterY || mobCenterY > maximumMobCenterY) {
                continue;
            }

            double deltaX = mob.getX() - viewer.getX();
            double deltaZ = mob.getZ() - viewer.getZ();
            double distanceSquared = deltaX * deltaX + deltaZ * deltaZ;
            if (distanceSquared > radiusSquared) {
                continue;
            }

            // The layer comes from the mob's feet Y, while the height window above uses its
            // bounding-box centre.
            int mobLayer = RadarMapAccess.resolveLayer(level, mob.getY());
            if (mobLayer != layer) {
                continue;
            }

            boolean mobHostile = isHostile(mob);
            // A hostile mob is never moved into the passive list, even when only passive or
            // neutral radar is enabled.
            if (mobHostile) {
                if (hostileEnabled) {
                    offerNearest(hostile, new Candidate(
                            mob,
                            distanceSquared,
                            true,
                            currentEncounterOrder
                    ), MAX_HOSTILE, nearestFirst);
                }
            } else if (passiveNeutralEnabled) {
                offerNearest(passiveNeutral, new Candidate(
                        mob,
                        distanceSquared,
                        false,
                        currentEncounterOrder
                ), MAX_PASSIVE_NEUTRAL, nearestFirst);
            }
        }

        List<Candidate> passiveResult = new ArrayList<>(passiveNeutral);
        List<Candidate> hostileResult = new ArrayList<>(hostile);
        passiveResult.sort(nearestFirst);
        hostileResult.sort(nearestFirst);
        List<Candidate> result = new ArrayList<>(passiveResult.size() + hostileResult.size());
        result.addAll(passiveResult);
        result.addAll(hostileResult);
        return result;
    }

    /**
     * Fills the queue up to limit. After that, a candidate replaces the current farthest one only
     * if it sorts strictly nearer. Example: with the farthest at squared distance 400, a candidate
     * at 399 evicts it, but one at 400 found later does not, because its higher encounter order
     * sorts after.
     */
    private static void offerNearest(
            PriorityQueue<Candidate> queue,
            Candidate candidate,
            int limit,
            Comparator<Candidate> nearestFirst
    ) {
        if (queue.size() < limit) {
            queue.offer(candidate);
            return;
        }
        Candidate farthest = queue.peek();
        if (farthest == null || nearestFirst.compare(candidate, farthest) >= 0) {
            return;
        }
        queue.poll();
        queue.offer(candidate);
    }

    /**
     * A custom name always wins. Otherwise the stored type name is reused if the previous name was
     * not custom, which keeps it stable so metadataChanged is not triggered. Failing that, the
     * description id is used, or the registry key when that id is blank.
     */
    private static String resolveName(Mob mob, ServerMobState old, boolean customNamed) {
        if (customNamed) {
            return mob.getCustomName().getString();
        }
        if (old != null && !old.customNamed()) {
            return old.displayName();
        }

        String name = mob.getType().getDescriptionId();
        if (name == null || name.isBlank()) {
            name = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        }
        return name;
    }

    private static boolean isHostile(Mob mob) {
        // Counts a mob as hostile if it implements Enemy or its type's category is MONSTER.
        return mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * Sends a clear packet only when state existed, so losing the context sends one clear, not one
     * per cycle. The packet repeats the previous map, dimension and layer with radius 0, both
     * categories off, reset false, clear true and empty lists.
     */
    private static void clearPreviousState(ServerPlayer viewer) {
        ViewerState previous = VIEWER_STATES.remove(viewer.getUUID());
        if (previous == null) {
            return;
        }

        int sequence = previous.sequence() == Integer.MAX_VALUE ? 1 : previous.sequence() + 1;
        ModNetwork.sendToPlayer(viewer, new MobRadarDeltaPacket(
                previous.mapId(), previous.dimensionId(), previous.layer(), 0,
                false, false, sequence, false, true, List.of(), List.of(), List.of()));
    }

    /**
     * A mob selected for this cycle, with its squared horizontal distance and its category.
     */
    private record Candidate(Mob mob, double distanceSquared, boolean hostile, int encounterOrder) {
    }

    /**
     * What the client was last told about one mob; the last sent coordinates are the reference for
     * the movement threshold.
     */
    private record ServerMobState(
            String displayName,
            boolean customNamed,
            boolean hostile,
            double lastSentX,
            double lastSentY,
            double lastSentZ
    ) {
        private static ServerMobState from(Mob mob, String displayName, boolean customNamed, boolean hostile) {
            return new ServerMobState(displayName, customNamed, hostile, mob.getX(), mob.getY(), mob.getZ());
        }

        private ServerMobState withSentPosition(double blockX, double blockY, double blockZ) {
            return new ServerMobState(displayName, customNamed, hostile, blockX, blockY, blockZ);
        }
    }

    /**
     * Per-viewer settings and mobs from the last packet sent; the sequence continues from here on
     * the next cycle.
     */
    private record ViewerState(
            long mapId,
            String dimensionId,
            int layer,
            int radiusBlocks,
            boolean passiveNeutralEnabled,
            boolean hostileEnabled,
            int sequence,
            Map<Integer, ServerMobState> mobs
    ) {
        /**
         * Compares every setting but not the sequence or the mob map; any mismatch makes
         * onPlayerTick treat the cycle as a reset.
         */
        private boolean matches(
                long expectedMapId,
                String expectedDimensionId,
                int expectedLayer,
                int expectedRadiusBlocks,
                boolean expectedPassiveNeutral,
                boolean expectedHostile
        ) {
            return mapId == expectedMapId
                    && layer == expectedLayer
                    && radiusBlocks == expectedRadiusBlocks
                    && passiveNeutralEnabled == expectedPassiveNeutral
                    && hostileEnabled == expectedHostile
                    && dimensionId.equals(expectedDimensionId);
        }
    }
}
