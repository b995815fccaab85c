/*
 * Server-wide store of waypoints for all maps, keyed by waypoint id and persisted as one compound
 * tag. Methods that create, edit or remove change the in-memory map and call setDirty so the next
 * save writes it. Reads filter by map id and return sorted immutable lists. Copy and merge
 * snapshots feed importSnapshot, which re-creates waypoints on a target map with fresh ids and
 * skips any whose content identity is already there. Ids come from a counter that loadTag raises
 * above every stored id.
 */
package com.brinovan.mapamundi.waypoint;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class MapWaypointSavedData extends SavedData {
    private static final String DATA_NAME = "mapamundi_waypoints_v1";
    /**
     * xmap builds an instance from the stored compound through loadTag and turns it back into a
     * compound through saveTag.
     */
    private static final Codec<MapWaypointSavedData> CODEC =
            CompoundTag.CODEC.xmap(MapWaypointSavedData::loadTag, MapWaypointSavedData::saveTag);

    public static final SavedDataType<MapWaypointSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mapamundi", DATA_NAME),
            MapWaypointSavedData::new,
            CODEC
    );

    private static final String TAG_NEXT_ID = "NextId";
    private static final String TAG_WAYPOINTS = "Waypoints";

    /**
     * Insertion-ordered, so saveTag writes waypoints in the order they were added, and
     * upsertLastDeath keeps the earliest matching entry.
     */
    private final Map<Long, MapWaypoint> waypoints = new LinkedHashMap<>();
    /**
     * Next candidate id; allocateId skips values that are not positive or are already in use.
     */
    private long nextId = 1L;

    /**
     * Reads from the server's data storage rather than the level's, so every level of one server
     * returns the same instance.
     */
    public static MapWaypointSavedData get(ServerLevel level) {
        return level.getServer().getDataStorage().computeIfAbsent(TYPE);
    }

    public MapWaypoint create(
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
        long waypointId = allocateId();
        MapWaypoint waypoint = new MapWaypoint(
                waypointId,
                mapId,
                ownerId,
                name,
                dimensionId,
                layer,
                blockX,
                blockY,
                blockZ,
                icon
        );
        waypoints.put(waypointId, waypoint);
        setDirty();
        return waypoint;
    }

    /**
     * Keeps one last-death waypoint per map and owner. The first match is overwritten under its
     * own id and later matches are deleted; with no match, a new waypoint is created with the
     * LAST_DEATH icon. Matches are recognised by icon or by name, so a waypoint named by hand is
     * adopted too.
     */
    public MapWaypoint upsertLastDeath(
            long mapId,
            UUID ownerId,
            String name,
            String dimensionId,
            int layer,
            int blockX,
            int blockY,
            int blockZ
    ) {
        MapWaypoint existing = null;
        List<Long> duplicateIds = new ArrayList<>();

        for (MapWaypoint waypoint : waypoints.values()) {
            if (waypoint.mapId() != mapId || !waypoint.ownerId().equals(ownerId) || !isLastDeathWaypoint(waypoint)) {
                continue;
            }

            if (existing == null) {
                existing = waypoint;
            } else {
                duplicateIds.add(waypoint.waypointId());
            }
        }

        MapWaypoint updated;
        // create already calls setDirty, which is why the explicit dirty call sits only in the
        // else branch.
        if (existing == null) {
            updated = create(mapId, ownerId, name, dimensionId, layer, blockX, blockY, blockZ, WaypointIcon.LAST_DEATH);
        } else {
            updated = new MapWaypoint(
                    existing.waypointId(),
                    mapId,
                    ownerId,
                    name,
                    dimensionId,
                    layer,
                    blockX,
                    blockY,
                    blockZ,
                    WaypointIcon.LAST_DEATH
            );
            waypoints.put(updated.waypointId(), updated);

            // Solo se conserva un punto de última muerte por jugador y mapa.
            for (Long duplicateId : duplicateIds) {
                waypoints.remove(duplicateId);
            }
            setDirty();
        }

        return updated;
    }

    /**
     * Returns null both for an unknown id and for an id that belongs to another map, so update and
     * remove cannot reach another map's waypoint through a mismatched mapId.
     */
    public MapWaypoint getWaypoint(long mapId, long waypointId) {
        MapWaypoint waypoint = waypoints.get(waypointId);
        return waypoint == null || waypoint.mapId() != mapId ? null : waypoint;
    }

    public MapWaypoint update(
            long mapId,
            long waypointId,
            String name,
            int layer,
            int blockX,
            int blockY,
            int blockZ,
            WaypointIcon icon
    ) {
        MapWaypoint previous = getWaypoint(mapId, waypointId);
        if (previous == null) {
            return null;
        }

        MapWaypoint updated = previous.withEditedValues(name, layer, blockX, blockY, blockZ, icon);
        waypoints.put(waypointId, updated);
        setDirty();
        return updated;
    }

    public MapWaypoint remove(long mapId, long waypointId) {
        MapWaypoint waypoint = getWaypoint(mapId, waypointId);
        if (waypoint == null) {
            return null;
        }

        waypoints.remove(waypointId);
        setDirty();
        return waypoint;
    }

    /**
     * Sorted by dimension, layer, name ignoring case, then id; the id tie-break gives a fixed
     * order even when names are equal.
     */
    public List<MapWaypoint> getWaypoints(long mapId) {
        List<MapWaypoint> result = new ArrayList<>();
        for (MapWaypoint waypoint : waypoints.values()) {
            if (waypoint.mapId() == mapId) {
                result.add(waypoint);
            }
        }

        result.sort(Comparator.comparing(MapWaypoint::dimensionId)
                .thenComparingInt(MapWaypoint::layer)
                .thenComparing(MapWaypoint::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingLong(MapWaypoint::waypointId));
        return List.copyOf(result);
    }

    /**
     * Includes every layer of the dimension, ordered by layer and then by id.
     */
    public List<MapWaypoint> getWaypoints(long mapId, String dimensionId) {
        List<MapWaypoint> result = new ArrayList<>();
        for (MapWaypoint waypoint : waypoints.values()) {
            if (waypoint.mapId() == mapId && waypoint.dimensionId().equals(dimensionId)) {
                result.add(waypoint);
            }
        }

        result.sort(Comparator.comparingInt(MapWaypoint::layer)
                .thenComparingLong(MapWaypoint::waypointId));
        return List.copyOf(result);
    }

    public List<MapWaypoint> getWaypoints(long mapId, String dimensionId, int layer) {
        List<MapWaypoint> result = new ArrayList<>();
        for (MapWaypoint waypoint : waypoints.values()) {
            if (waypoint.mapId() == mapId
                    && waypoint.dimensionId().equals(dimensionId)
                    && waypoint.layer() == layer) {
                result.add(waypoint);
            }
        }
        result.sort(Comparator.comparingLong(MapWaypoint::waypointId));
        return List.copyOf(result);
    }

    /**
     * The result is an immutable list of immutable records, so later edits to the source map do
     * not change it.
     */
    public List<MapWaypoint> createCopySnapshot(long sourceMapId) {
        return getWaypoints(sourceMapId);
    }

    /**
     * Walks the first map before the second, so when both maps hold the same identity the first
     * map's waypoint is kept. For example, "Home" and "home" at the same position with the same
     * icon collapse into one.
     */
    public List<MapWaypoint> createMergeSnapshot(long firstMapId, long secondMapId) {
        Map<WaypointIdentity, MapWaypoint> unique = new LinkedHashMap<>();
        for (MapWaypoint waypoint : getWaypoints(firstMapId)) {
            unique.putIfAbsent(WaypointIdentity.of(waypoint), waypoint);
        }
        for (MapWaypoint waypoint : getWaypoints(secondMapId)) {
            unique.putIfAbsent(WaypointIdentity.of(waypoint), waypoint);
        }
        return List.copyOf(unique.values());
    }

    /**
     * Returns the number of waypoints created; a non-positive target, or a null or empty snapshot,
     * returns 0 and changes nothing. The identity set starts with the target's waypoints and grows
     * with each import, so duplicates inside the snapshot are also imported only once.
     */
    public int importSnapshot(long targetMapId, List<MapWaypoint> snapshot) {
        if (targetMapId <= 0L || snapshot == null || snapshot.isEmpty()) {
            return 0;
        }

        Map<WaypointIdentity, Boolean> existing = new LinkedHashMap<>();
        for (MapWaypoint waypoint : getWaypoints(targetMapId)) {
            existing.put(WaypointIdentity.of(waypoint), Boolean.TRUE);
        }

        int imported = 0;
        for (MapWaypoint waypoint : snapshot) {
            WaypointIdentity identity = WaypointIdentity.of(waypoint);
            if (existing.putIfAbsent(identity, Boolean.TRUE) != null) {
                continue;
            }

            // Cada Waypoint importado recibe un identificador nuevo en el mapa destino.
            create(
                    targetMapId,
                    waypoint.ownerId(),
                    waypoint.name(),
                    waypoint.dimensionId(),
                    waypoint.layer(),
                    waypoint.blockX(),
                    waypoint.blockY(),
                    waypoint.blockZ(),
                    waypoint.icon()
            );
            imported++;
        }

        return imported;
    }

    /**
     * Saves nextId alongside the list, so ids freed by removal are not issued again after a
     * reload.
     */
    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        tag.putLong(TAG_NEXT_ID, nextId);

        ListTag list = new ListTag();
        for (MapWaypoint waypoint : waypoints.values()) {
            list.add(waypoint.save());
        }
        tag.put(TAG_WAYPOINTS, list);
        return tag;
    }

    private static MapWaypointSavedData loadTag(CompoundTag tag) {
        MapWaypointSavedData data = new MapWaypointSavedData();
        // A missing or non-positive counter is raised to 1 before the list is read.
        data.nextId = Math.max(1L, tag.getLongOr(TAG_NEXT_ID, 0L));

        ListTag list = tag.getListOrEmpty(TAG_WAYPOINTS);
        long highestId = 0L;
        for (int index = 0; index < list.size(); index++) {
            MapWaypoint loaded = MapWaypoint.load(list.getCompoundOrEmpty(index));
            // Entries whose id or map id is zero or negative are dropped, including entries that
            // lack these fields.
            if (loaded.waypointId() <= 0L || loaded.mapId() <= 0L) {
                continue;
            }
            data.waypoints.put(loaded.waypointId(), loaded);
            highestId = Math.max(highestId, loaded.waypointId());
        }

        // For example, a stored NextId of 3 with a loaded waypoint id of 7 gives a nextId of 8, so
        // new ids cannot collide with loaded ones.
        data.nextId = Math.max(data.nextId, highestId + 1L);
        return data;
    }

    /**
     * Recognises a last-death entry by its icon, or by its stripped, lower-cased name matching one
     * of three fixed spellings.
     */
    private static boolean isLastDeathWaypoint(MapWaypoint waypoint) {
        if (waypoint.icon() == WaypointIcon.LAST_DEATH) {
            return true;
        }

        String normalizedName = waypoint.name().strip().toLowerCase(Locale.ROOT);
        return normalizedName.equals("última muerte")
                || normalizedName.equals("ultima muerte")
                || normalizedName.equals("last death");
    }

    /**
     * Advances past ids already present. For example, with nextId 5 and ids 5 and 6 taken, it
     * returns 7 and leaves nextId at 8.
     */
    private long allocateId() {
        while (nextId <= 0L || waypoints.containsKey(nextId)) {
            nextId++;
        }
        return nextId++;
    }

    /**
     * Compares waypoints across maps by content and ignores id, map and owner; the name is
     * lower-cased, so names that differ only in case count as equal.
     */
    private record WaypointIdentity(
            String normalizedName,
            String dimensionId,
            int layer,
            int blockX,
            int blockY,
            int blockZ,
            WaypointIcon icon
    ) {
        private static WaypointIdentity of(MapWaypoint waypoint) {
            return new WaypointIdentity(
                    waypoint.name().toLowerCase(Locale.ROOT),
                    waypoint.dimensionId(),
                    waypoint.layer(),
                    waypoint.blockX(),
                    waypoint.blockY(),
                    waypoint.blockZ(),
                    waypoint.icon()
            );
        }
    }
}
