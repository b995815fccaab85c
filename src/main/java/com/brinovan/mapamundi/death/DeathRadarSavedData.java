/*
 * Persists pending death-radar completions per player across server restarts. Entries sit in an
 * insertion-ordered map keyed by player UUID. setPending and removePending mark the data dirty so
 * storage writes it, and saveTag and loadTag convert it to and from an NBT list through the codec
 * behind TYPE. get fetches or creates the instance from server-wide data storage, so every
 * dimension's ServerLevel sees the same entries.
 */
package com.brinovan.mapamundi.death;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DeathRadarSavedData extends SavedData {
    private static final String DATA_NAME = "mapamundi_death_radar";
    private static final Codec<DeathRadarSavedData> CODEC = CompoundTag.CODEC.xmap(
            DeathRadarSavedData::loadTag,
            DeathRadarSavedData::saveTag);

    /**
     * When nothing has been saved yet, the no-argument constructor supplies an empty instance.
     */
    public static final SavedDataType<DeathRadarSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mapamundi", DATA_NAME),
            DeathRadarSavedData::new,
            CODEC);

    private static final String TAG_PENDING = "Pending";
    private static final String TAG_PLAYER = "Player";
    private static final String TAG_MODE = "Mode";
    private static final String TAG_MAP_ID = "MapId";
    private static final String TAG_WAYPOINT_ID = "WaypointId";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_LAYER = "Layer";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_READY = "ReadyGameTime";

    public enum Mode {
        WAYPOINT,
        ITEM
    }

    /**
     * readyGameTime is the earliest game time at which completion may run; ITEM entries created by
     * the event code carry -1 for both ids.
     */
    public record PendingDeath(
            Mode mode,
            long mapId,
            long waypointId,
            String dimensionId,
            int layer,
            int blockX,
            int blockY,
            int blockZ,
            long readyGameTime) {
    }

    /**
     * Holds at most one entry per player; re-putting an existing key keeps its original position,
     * so saves list players in first-added order.
     */
    private final Map<UUID, PendingDeath> pendingByPlayer = new LinkedHashMap<>();

    public static DeathRadarSavedData get(ServerLevel level) {
        return level.getServer().getDataStorage().computeIfAbsent(TYPE);
    }

    public PendingDeath getPending(UUID playerId) {
        return pendingByPlayer.get(playerId);
    }

    /**
     * A null pending is treated as removal, so an entry can be cleared through either method.
     */
    public void setPending(UUID playerId, PendingDeath pending) {
        if (pending == null) {
            removePending(playerId);
            return;
        }

        pendingByPlayer.put(playerId, pending);
        setDirty();
    }

    public void removePending(UUID playerId) {
        // Dirty is set only when an entry actually existed, so removing an absent player triggers
        // no save.
        if (pendingByPlayer.remove(playerId) != null) {
            setDirty();
        }
    }

    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<UUID, PendingDeath> entry : pendingByPlayer.entrySet()) {
            PendingDeath pending = entry.getValue();
            CompoundTag pendingTag = new CompoundTag();
            // The UUID is written with UUIDUtil.CODEC and the mode as its enum name, the forms
            // loadTag reads back.
            pendingTag.store(TAG_PLAYER, UUIDUtil.CODEC, entry.getKey());
            pendingTag.putString(TAG_MODE, pending.mode().name());
            pendingTag.putLong(TAG_MAP_ID, pending.mapId());
            pendingTag.putLong(TAG_WAYPOINT_ID, pending.waypointId());
            pendingTag.putString(TAG_DIMENSION, pending.dimensionId());
            pendingTag.putInt(TAG_LAYER, pending.layer());
            pendingTag.putInt(TAG_X, pending.blockX());
            pendingTag.putInt(TAG_Y, pending.blockY());
            pendingTag.putInt(TAG_Z, pending.blockZ());
            pendingTag.putLong(TAG_READY, pending.readyGameTime());
            list.add(pendingTag);
        }
        tag.put(TAG_PENDING, list);
        return tag;
    }

    /**
     * Malformed entries are skipped rather than failing the whole load: a missing player UUID, a
     * mode that valueOf rejects (an absent mode becomes the empty string, which throws), or a
     * blank dimension. Missing numbers default to 0, and a later entry for the same player
     * overwrites an earlier one.
     */
    private static DeathRadarSavedData loadTag(CompoundTag tag) {
        DeathRadarSavedData data = new DeathRadarSavedData();
        ListTag list = tag.getListOrEmpty(TAG_PENDING);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag pendingTag = list.getCompoundOrEmpty(index);
            UUID playerId = pendingTag.read(TAG_PLAYER, UUIDUtil.CODEC).orElse(null);
            if (playerId == null) {
                continue;
            }
            Mode mode;
            try {
                mode = Mode.valueOf(pendingTag.getStringOr(TAG_MODE, ""));
            } catch (Exception ignored) {
                continue;
            }

            String dimensionId = pendingTag.getStringOr(TAG_DIMENSION, "");
            if (dimensionId.isBlank()) {
                continue;
            }

            data.pendingByPlayer.put(playerId, new PendingDeath(
                    mode,
                    pendingTag.getLongOr(TAG_MAP_ID, 0L),
                    pendingTag.getLongOr(TAG_WAYPOINT_ID, 0L),
                    dimensionId,
                    pendingTag.getIntOr(TAG_LAYER, 0),
                    pendingTag.getIntOr(TAG_X, 0),
                    pendingTag.getIntOr(TAG_Y, 0),
                    pendingTag.getIntOr(TAG_Z, 0),
                    pendingTag.getLongOr(TAG_READY, 0L)));
        }
        return data;
    }
}
