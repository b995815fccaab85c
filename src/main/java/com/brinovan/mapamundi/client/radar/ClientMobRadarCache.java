/*
 * Keeps the client's view of the mobs reported by mob radar delta packets and turns it into eased
 * positions for drawing. apply merges each packet into a static map keyed by entity id. A clear
 * packet wipes everything. A new map id, dimension or layer, or a reset flag, empties the map and
 * restarts sequence numbering, and then removals, additions and movements are applied in that
 * order. Each position change starts a smoothstep glide from where the mob is currently drawn,
 * lasting about as long as the gap between packets. getMobs samples these glides, but only for a
 * matching context and data less than three seconds old.
 */
package com.brinovan.mapamundi.client.radar;

import com.brinovan.mapamundi.network.packet.MobRadarDeltaPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class ClientMobRadarCache {
    /**
     * getMobs returns nothing once three seconds have passed since the last accepted delta.
     */
    private static final long EXPIRATION_NANOS = 3_000_000_000L;
    /**
     * Glide length for the first delta after startup or clear(), and the initial duration of every
     * newly created mob.
     */
    private static final long DEFAULT_INTERPOLATION_NANOS = 500_000_000L;
    /**
     * Bounds for the measured packet gap: a 100 ms gap becomes a 200 ms glide, and a 2 s gap
     * becomes 750 ms.
     */
    private static final long MIN_INTERPOLATION_NANOS = 200_000_000L;
    private static final long MAX_INTERPOLATION_NANOS = 750_000_000L;

    /**
     * -1 here, together with the empty dimension and Integer.MIN_VALUE layer, means no context is
     * cached; clear() restores these same values.
     */
    private static long mapId = -1L;
    private static String dimensionId = "";
    private static int layer = Integer.MIN_VALUE;
    private static int radiusBlocks = 0;
    private static boolean passiveNeutralEnabled = false;
    private static boolean hostileEnabled = false;
    /**
     * Highest sequence accepted in the current context. It resets to 0 on a context change, so any
     * positive sequence is accepted next.
     */
    private static int lastSequence = 0;
    /**
     * The value 0 means no delta has been accepted yet; resolveInterpolationDuration and the
     * expiry check in getMobs both rely on this.
     */
    private static long lastPacketNanos = 0L;
    /**
     * LinkedHashMap keeps first-insertion order, so getMobs returns mobs in a stable order from
     * frame to frame.
     */
    private static final Map<Integer, TrackedMob> MOBS = new LinkedHashMap<>();

    private ClientMobRadarCache() {
    }

    public static void apply(MobRadarDeltaPacket packet) {
        long now = System.nanoTime();
        if (packet.clear()) {
            // A clear is honoured only for the cached map or when no map is cached; a clear for
            // some other map id is dropped.
            if (packet.mapId() == mapId || mapId < 0L) {
                clear();
            }
            return;
        }

        boolean contextChanged = packet.mapId() != mapId
                || packet.layer() != layer
                || !packet.dimensionId().equals(dimensionId);
        // Emptying the map and zeroing lastSequence means the first delta for a new context is
        // accepted whatever its positive sequence.
        if (contextChanged || packet.reset()) {
            MOBS.clear();
            mapId = packet.mapId();
            dimensionId = packet.dimensionId();
            layer = packet.layer();
            lastSequence = 0;
        }

        // Ignore stale or duplicate deltas.
        if (packet.sequence() <= lastSequence) {
            return;
        }

        // Computed before lastPacketNanos is updated, so this is the gap since the previous
        // accepted delta.
        long interpolationNanos = resolveInterpolationDuration(now);
        // Radius and filter flags are overwritten by every accepted delta, not only on a context
        // change.
        radiusBlocks = packet.radiusBlocks();
        passiveNeutralEnabled = packet.passiveNeutralEnabled();
        hostileEnabled = packet.hostileEnabled();

        // Removals run before additions, so an id that is removed and re-added in one packet gets
        // a fresh TrackedMob instead of gliding from its old spot.
        for (Integer entityId : packet.removals()) {
            MOBS.remove(entityId);
        }

        for (MobRadarDeltaPacket.Addition addition : packet.additions()) {
            TrackedMob tracked = MOBS.get(addition.entityId());
            if (tracked == null) {
                // A new mob starts and ends at the same point, so it appears in place instead of
                // sliding in.
                tracked = new TrackedMob(
                        addition.entityId(),
                        addition.displayName(),
                        addition.translatable(),
                        addition.hostile(),
                        addition.blockX(),
                        addition.blockY(),
                        addition.blockZ(),
                        now
                );
                MOBS.put(addition.entityId(), tracked);
            } else {
                // For a known mob, the name and hostility are replaced and the move glides from
                // where it is currently drawn.
                tracked.displayName = addition.displayName();
                tracked.translatable = addition.translatable();
                tracked.hostile = addition.hostile();
                tracked.retarget(addition.blockX(), addition.blockY(), addition.blockZ(), now, interpolationNanos);
            }
        }

        for (MobRadarDeltaPacket.Movement movement : packet.movements()) {
            TrackedMob tracked = MOBS.get(movement.entityId());
            // Movements for unknown ids are skipped; only an addition creates a tracked mob.
            if (tracked == null) {
                continue;
            }

            tracked.retarget(movement.blockX(), movement.blockY(), movement.blockZ(), now, interpolationNanos);
        }

        // Recorded only after the whole delta is applied; rejected stale deltas neither advance
        // the sequence nor extend expiry.
        lastSequence = packet.sequence();
        lastPacketNanos = now;
    }

    public static List<RenderEntry> getMobs(long expectedMapId, String expectedDimensionId, int expectedLayer) {
        long now = System.nanoTime();
        // After clear(), the context check already fails, because no caller passes the -1 map id
        // sentinel together with the Integer.MIN_VALUE layer.
        if (!matches(expectedMapId, expectedDimensionId, expectedLayer) || now - lastPacketNanos > EXPIRATION_NANOS) {
            return List.of();
        }

        // Builds a new list of snapshots, each sampled at the same instant.
        List<RenderEntry> result = new ArrayList<>(MOBS.size());
        for (TrackedMob tracked : MOBS.values()) {
            result.add(tracked.sample(now));
        }
        return result;
    }

    public static boolean isPassiveNeutralEnabled(long expectedMapId, String expectedDimensionId, int expectedLayer) {
        // The filter flags check the context but, unlike getMobs, not expiry.
        return matches(expectedMapId, expectedDimensionId, expectedLayer) && passiveNeutralEnabled;
    }

    public static boolean isHostileEnabled(long expectedMapId, String expectedDimensionId, int expectedLayer) {
        return matches(expectedMapId, expectedDimensionId, expectedLayer) && hostileEnabled;
    }

    public static int getRadiusBlocks() {
        return radiusBlocks;
    }

    public static void clear() {
        mapId = -1L;
        dimensionId = "";
        layer = Integer.MIN_VALUE;
        radiusBlocks = 0;
        passiveNeutralEnabled = false;
        hostileEnabled = false;
        lastSequence = 0;
        lastPacketNanos = 0L;
        MOBS.clear();
    }

    private static boolean matches(long expectedMapId, String expectedDimensionId, int expectedLayer) {
        // expectedDimensionId must be non-null, since equals is called on it.
        return expectedMapId == mapId
                && expectedLayer == layer
                && expectedDimensionId.equals(dimensionId);
    }

    private static long resolveInterpolationDuration(long now) {
        // With no previous packet there is no gap to measure. Otherwise a delta arriving 300 ms
        // after the last one yields a 300 ms glide.
        if (lastPacketNanos <= 0L) {
            return DEFAULT_INTERPOLATION_NANOS;
        }

        long measured = now - lastPacketNanos;
        return Math.max(MIN_INTERPOLATION_NANOS, Math.min(MAX_INTERPOLATION_NANOS, measured));
    }

    public record RenderEntry(int entityId, String nameValue, boolean translatable, double blockX, double blockY, double blockZ, boolean hostile) {
        /**
         * A blank or null name gives "". Untranslated names are returned as is. Translatable keys
         * are resolved through Component, falling back to the raw key if the result is blank.
         */
        public String displayName() {
            if (nameValue == null || nameValue.isBlank()) {
                return "";
            }
            if (!translatable) {
                return nameValue;
            }

            String translated = Component.translatable(nameValue).getString();
            return translated == null || translated.isBlank() ? nameValue : translated;
        }
    }

    private static final class TrackedMob {
        private final int entityId;
        private String displayName;
        private boolean translatable;
        private boolean hostile;
        private double startX;
        private double startY;
        private double startZ;
        private double targetX;
        private double targetY;
        private double targetZ;
        private long interpolationStartNanos;
        private long interpolationDurationNanos;

        private TrackedMob(int entityId, String displayName, boolean translatable, boolean hostile, double blockX, double blockY, double blockZ, long now) {
            this.entityId = entityId;
            this.displayName = displayName;
            this.translatable = translatable;
            this.hostile = hostile;
            this.startX = blockX;
            this.startY = blockY;
            this.startZ = blockZ;
            this.targetX = blockX;
            this.targetY = blockY;
            this.targetZ = blockZ;
            this.interpolationStartNanos = now;
            this.interpolationDurationNanos = DEFAULT_INTERPOLATION_NANOS;
        }

        private void retarget(double blockX, double blockY, double blockZ, long now, long durationNanos) {
            // Starting from the sampled current position, not the old target, avoids a visible
            // jump when a new target arrives mid-glide.
            Sample current = samplePosition(now);
            this.startX = current.blockX();
            this.startY = current.blockY();
            this.startZ = current.blockZ();
            this.targetX = blockX;
            this.targetY = blockY;
            this.targetZ = blockZ;
            this.interpolationStartNanos = now;
            // A floor of 1 keeps the division in samplePosition from dividing by zero.
            this.interpolationDurationNanos = Math.max(1L, durationNanos);
        }

        private RenderEntry sample(long now) {
            Sample position = samplePosition(now);
            return new RenderEntry(entityId, displayName, translatable, position.blockX(), position.blockY(), position.blockZ(), hostile);
        }

        private Sample samplePosition(long now) {
            // Trace with a 500 ms duration: after 250 ms progress is 0.5 and smooth is 0.5·0.5·2 =
            // 0.5, halfway. After 125 ms progress is 0.25 and smooth is 0.15625. Clamping holds
            // the mob at its target once the glide ends.
            double progress = (double) (now - interpolationStartNanos) / interpolationDurationNanos;
            progress = Math.max(0.0D, Math.min(1.0D, progress));
            // Smoothstep easing.
            double smooth = progress * progress * (3.0D - (2.0D * progress));
            return new Sample(
                    lerp(startX, targetX, smooth),
                    lerp(startY, targetY, smooth),
                    lerp(startZ, targetZ, smooth)
            );
        }

        private static double lerp(double start, double end, double progress) {
            return start + ((end - start) * progress);
        }
    }

    private record Sample(double blockX, double blockY, double blockZ) {
    }
}
