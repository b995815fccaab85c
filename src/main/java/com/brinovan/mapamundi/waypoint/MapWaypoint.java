/*
 * Immutable waypoint tied to one map and one owner, saved as a compound tag of named fields. The
 * compact constructor normalizes the name, dimension and icon on every construction, so values
 * from creation, editing and loading all follow the same rules. load fills missing fields with
 * zero or empty defaults, and the constructor then turns those into the fallback name and the
 * DEFAULT icon.
 */
package com.brinovan.mapamundi.waypoint;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;

public record MapWaypoint(
        long waypointId,
        long mapId,
        UUID ownerId,
        String name,
        String dimensionId,
        int layer,
        int blockX,
        int blockY,
        int blockZ,
        WaypointIcon icon
) {
    public static final int MAX_NAME_LENGTH = 48;

    private static final String TAG_WAYPOINT_ID = "WaypointId";
    private static final String TAG_MAP_ID = "MapId";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_NAME = "Name";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_LAYER = "Layer";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_ICON = "Icon";

    /**
     * A null dimension becomes an empty string and a null icon becomes DEFAULT, so save can write
     * every field without null checks.
     */
    public MapWaypoint {
        name = sanitizeName(name);
        dimensionId = dimensionId == null ? "" : dimensionId;
        icon = icon == null ? WaypointIcon.DEFAULT : icon;
    }

    /**
     * Keeps the id, map, owner and dimension; the new name and icon still pass through the
     * constructor's rules.
     */
    public MapWaypoint withEditedValues(
            String newName,
            int newLayer,
            int newBlockX,
            int newBlockY,
            int newBlockZ,
            WaypointIcon newIcon
    ) {
        return new MapWaypoint(
                waypointId,
                mapId,
                ownerId,
                newName,
                dimensionId,
                newLayer,
                newBlockX,
                newBlockY,
                newBlockZ,
                newIcon
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong(TAG_WAYPOINT_ID, waypointId);
        tag.putLong(TAG_MAP_ID, mapId);
        tag.store(TAG_OWNER, UUIDUtil.CODEC, ownerId);
        tag.putString(TAG_NAME, name);
        tag.putString(TAG_DIMENSION, dimensionId);
        tag.putInt(TAG_LAYER, layer);
        tag.putInt(TAG_X, blockX);
        tag.putInt(TAG_Y, blockY);
        tag.putInt(TAG_Z, blockZ);
        tag.putString(TAG_ICON, icon.getId());
        return tag;
    }

    /**
     * Absent ids read as 0, and MapWaypointSavedData.loadTag drops such entries; an unknown or
     * missing icon id falls back to DEFAULT through byId.
     */
    public static MapWaypoint load(CompoundTag tag) {
        UUID owner = tag.read(TAG_OWNER, UUIDUtil.CODEC).orElse(new UUID(0L, 0L));
        return new MapWaypoint(
                tag.getLongOr(TAG_WAYPOINT_ID, 0L),
                tag.getLongOr(TAG_MAP_ID, 0L),
                owner,
                tag.getStringOr(TAG_NAME, ""),
                tag.getStringOr(TAG_DIMENSION, ""),
                tag.getIntOr(TAG_LAYER, 0),
                tag.getIntOr(TAG_X, 0),
                tag.getIntOr(TAG_Y, 0),
                tag.getIntOr(TAG_Z, 0),
                WaypointIcon.byId(tag.getStringOr(TAG_ICON, ""))
        );
    }

    /**
     * Strips whitespace, replaces a null or blank value with the fallback name, then truncates to
     * MAX_NAME_LENGTH. For example, a 60-character name keeps its first 48 characters, and "   "
     * becomes "Waypoint".
     */
    public static String sanitizeName(String value) {
        String normalized = value == null ? "" : value.strip();
        if (normalized.isEmpty()) {
            normalized = "Waypoint";
        }
        if (normalized.length() > MAX_NAME_LENGTH) {
            normalized = normalized.substring(0, MAX_NAME_LENGTH);
        }
        return normalized;
    }
}
