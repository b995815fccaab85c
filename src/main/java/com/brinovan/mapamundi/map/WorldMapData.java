/*
 * Holds one world map's persistent state: its id, creator and creation time, per-dimension data
 * keyed by dimension id string, the last dimension used, and an exploration budget counted in
 * chunks. tryConsumeExplorationChunk, addExplorationChunks and refundExplorationChunk move the
 * budget within 0 to MAX_EXPLORATION_CHUNKS, and markOutOfPaperWarningIfArmed reports running out
 * once until the budget rises again. save writes everything to a CompoundTag and load rebuilds it,
 * filling defaults for missing keys.
 */
package com.brinovan.mapamundi.map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WorldMapData {
    private static final String TAG_MAP_ID = "MapId";
    private static final String TAG_CREATOR = "Creator";
    private static final String TAG_CREATED_AT = "CreatedAt";
    private static final String TAG_LAST_DIMENSION = "LastDimension";
    private static final String TAG_DIMENSIONS = "Dimensions";
    private static final String TAG_REMAINING_EXPLORATION_CHUNKS = "RemainingExplorationChunks";
    private static final String TAG_OUT_OF_PAPER_WARNING_ARMED = "OutOfPaperWarningArmed";
    /**
     * Budget a new map starts with, and the value load uses when the tag has no budget key.
     */
    public static final long DEFAULT_EXPLORATION_CHUNKS = 256L;
    public static final long CHUNKS_PER_PAPER = 32L;
    /**
     * Upper bound of the budget; addExplorationChunks, refundExplorationChunk and load clamp to
     * it.
     */
    public static final long MAX_EXPLORATION_CHUNKS = Integer.MAX_VALUE;
    /**
     * Creator used by load when the tag has no readable creator.
     */
    private static final UUID UNKNOWN_CREATOR = new UUID(0L, 0L);

    private final long mapId;
    private final UUID creator;
    private final long createdAtGameTime;
    /**
     * Insertion order is the order save writes dimensions and getDimensions returns them.
     */
    private final Map<String, DimensionMapData> dimensions = new LinkedHashMap<>();
    private String lastDimensionId;
    private long remainingExplorationChunks;
    private boolean outOfPaperWarningArmed;

    /**
     * New maps start with an empty last dimension, the default budget and the warning armed; a
     * null creator throws.
     */
    public WorldMapData(long mapId, UUID creator, long createdAtGameTime) {
        this.mapId = mapId;
        this.creator = Objects.requireNonNull(creator);
        this.createdAtGameTime = createdAtGameTime;
        this.lastDimensionId = "";
        this.remainingExplorationChunks = DEFAULT_EXPLORATION_CHUNKS;
        this.outOfPaperWarningArmed = true;
    }

    public long getMapId() {
        return this.mapId;
    }

    public UUID getCreator() {
        return this.creator;
    }

    public long getCreatedAtGameTime() {
        return this.createdAtGameTime;
    }

    public String getLastDimensionId() {
        return this.lastDimensionId;
    }

    /**
     * Read-only view backed by the live map, so later dimension additions show through it.
     */
    public Collection<DimensionMapData> getDimensions() {
        return Collections.unmodifiableCollection(this.dimensions.values());
    }

    public long getRemainingExplorationChunks() {
        return this.remainingExplorationChunks;
    }

    public boolean isOutOfPaperWarningArmed() {
        return this.outOfPaperWarningArmed;
    }

    /**
     * An empty budget is refused without change; otherwise one chunk is taken.
     */
    public ExplorationConsumeResult tryConsumeExplorationChunk() {
        if (this.remainingExplorationChunks <= 0L) {
            return ExplorationConsumeResult.DENIED;
        }

        this.remainingExplorationChunks--;
        return ExplorationConsumeResult.CONSUMED;
    }

    /**
     * Returns true only on the first call after the budget reaches zero; the flag stays down until
     * addExplorationChunks or refundExplorationChunk brings the budget above zero.
     */
    public boolean markOutOfPaperWarningIfArmed() {
        if (this.remainingExplorationChunks > 0L || !this.outOfPaperWarningArmed) {
            return false;
        }

        this.outOfPaperWarningArmed = false;
        return true;
    }

    /**
     * Non-positive amounts change nothing and just return the current budget.
     */
    public long addExplorationChunks(long amount) {
        if (amount <= 0L) {
            return this.remainingExplorationChunks;
        }

        // Room left below the cap limits the addition: with 2,147,483,640 remaining, adding 32
        // adds only 7.
        long availableRoom = Math.max(0L, MAX_EXPLORATION_CHUNKS - this.remainingExplorationChunks);
        this.remainingExplorationChunks += Math.min(amount, availableRoom);
        if (this.remainingExplorationChunks > 0L) {
            this.outOfPaperWarningArmed = true;
        }
        return this.remainingExplorationChunks;
    }

    /**
     * Adds back one chunk unless already at the cap, and re-arms the warning whenever some budget
     * remains.
     */
    public void refundExplorationChunk() {
        if (this.remainingExplorationChunks < MAX_EXPLORATION_CHUNKS) {
            this.remainingExplorationChunks++;
        }
        if (this.remainingExplorationChunks > 0L) {
            this.outOfPaperWarningArmed = true;
        }
    }

    public boolean knowsDimension(ResourceKey<Level> dimension) {
        return this.dimensions.containsKey(dimension.identifier().toString());
    }

    public DimensionMapData getDimensionData(ResourceKey<Level> dimension) {
        return this.dimensions.get(dimension.identifier().toString());
    }

    public boolean ensureDimension(ResourceKey<Level> dimension, long now) {
        return ensureDimension(dimension.identifier().toString(), now);
    }

    /**
     * Returns true when the dimension was new or became the last dimension; null or blank ids are
     * ignored and report no change.
     */
    public boolean ensureDimension(String dimensionId, long now) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return false;
        }

        boolean changed = false;
        if (!this.dimensions.containsKey(dimensionId)) {
            this.dimensions.put(dimensionId, new DimensionMapData(dimensionId, now));
            changed = true;
        }

        if (!dimensionId.equals(this.lastDimensionId)) {
            this.lastDimensionId = dimensionId;
            changed = true;
        }
        return changed;
    }

    /**
     * Adds only dimensions this map lacks, each stored as the result of
     * DimensionMapData.load(save()) rather than the source's instance; existing entries are never
     * overwritten, and the source's last dimension is taken only when this one's is blank.
     */
    public boolean copyKnownDimensionsFrom(WorldMapData source) {
        if (source == null) {
            return false;
        }

        boolean changed = false;
        for (DimensionMapData dimension : source.dimensions.values()) {
            if (this.dimensions.containsKey(dimension.getDimensionId())) {
                continue;
            }

            this.dimensions.put(dimension.getDimensionId(), DimensionMapData.load(dimension.save()));
            changed = true;
        }

        if (this.lastDimensionId.isBlank() && !source.lastDimensionId.isBlank()) {
            this.lastDimensionId = source.lastDimensionId;
            changed = true;
        }
        return changed;
    }

    /**
     * Also marks the dimension as the last one used before returning its data.
     */
    public DimensionMapData getOrCreateDimensionData(ResourceKey<Level> dimension, long now) {
        ensureDimension(dimension, now);
        return this.dimensions.get(dimension.identifier().toString());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong(TAG_MAP_ID, this.mapId);
        tag.store(TAG_CREATOR, UUIDUtil.CODEC, this.creator);
        tag.putLong(TAG_CREATED_AT, this.createdAtGameTime);
        tag.putString(TAG_LAST_DIMENSION, this.lastDimensionId);
        tag.putLong(TAG_REMAINING_EXPLORATION_CHUNKS, this.remainingExplorationChunks);
        tag.putBoolean(TAG_OUT_OF_PAPER_WARNING_ARMED, this.outOfPaperWarningArmed);

        // Dimensions are written as a list in insertion order, which load reads back in the same
        // order.
        ListTag list = new ListTag();
        for (DimensionMapData dimension : this.dimensions.values()) {
            list.add(dimension.save());
        }
        tag.put(TAG_DIMENSIONS, list);
        return tag;
    }

    public enum ExplorationConsumeResult {
        CONSUMED,
        DENIED;

        public boolean consumed() {
            return this == CONSUMED;
        }
    }

    public static WorldMapData load(CompoundTag tag) {
        // A missing id or creation time reads as 0.
        long mapId = tag.getLongOr(TAG_MAP_ID, 0L);
        UUID creator = tag.read(TAG_CREATOR, UUIDUtil.CODEC).orElse(UNKNOWN_CREATOR);
        WorldMapData mapData = new WorldMapData(mapId, creator, tag.getLongOr(TAG_CREATED_AT, 0L));
        mapData.lastDimensionId = tag.getStringOr(TAG_LAST_DIMENSION, "");
        // A present budget is clamped into 0 to MAX_EXPLORATION_CHUNKS, so -5 becomes 0; a missing
        // key gives the default of 256.
        mapData.remainingExplorationChunks = tag.get(TAG_REMAINING_EXPLORATION_CHUNKS) != null
            ? Math.max(0L, Math.min(MAX_EXPLORATION_CHUNKS, tag.getLongOr(TAG_REMAINING_EXPLORATION_CHUNKS, 0L)))
            : DEFAULT_EXPLORATION_CHUNKS;
        // Without a stored flag, the warning is armed exactly when some budget remains.
        mapData.outOfPaperWarningArmed = tag.get(TAG_OUT_OF_PAPER_WARNING_ARMED) != null
            ? tag.getBooleanOr(TAG_OUT_OF_PAPER_WARNING_ARMED, false)
            : mapData.remainingExplorationChunks > 0L;

        ListTag list = tag.getListOrEmpty(TAG_DIMENSIONS);
        for (int index = 0; index < list.size(); index++) {
            DimensionMapData dimension = DimensionMapData.load(list.getCompoundOrEmpty(index));
            // Entries with a blank dimension id are dropped, and a repeated id replaces the
            // earlier entry.
            if (!dimension.getDimensionId().isBlank()) {
                mapData.dimensions.put(dimension.getDimensionId(), dimension);
            }
        }

        return mapData;
    }
}
