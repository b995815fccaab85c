/*
 * Holds the waypoints the server sent for one scope (map, dimension and layer), keyed by id in
 * arrival order. activate switches the scope, emptying the entries only when the map or dimension
 * changes; a change of layer alone keeps them. apply accepts a snapshot only for the active map
 * and dimension and replaces all entries. It then lets ClientWaypointDestination update or clear
 * its stored destination and bumps the revision that readers poll.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.network.packet.WaypointSnapshotPacket;
import com.brinovan.mapamundi.waypoint.MapWaypoint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache cliente de waypoints para el mapa activo.
 */
public final class ClientWaypointCache {

    /**
     * Keyed by waypoint id, so a duplicate id in a snapshot keeps the last value in the position
     * of its first insertion.
     */
    private static final Map<Long, MapWaypoint> WAYPOINTS = new LinkedHashMap<>();
    private static long activeMapId = -1L;
    private static String activeDimensionId = "";
    private static int activeLayer = 0;
    private static int revision = 0;

    private ClientWaypointCache() {
    }

    /**
     * Activa el mapa actual como cache observable.
     *
     * @return true si cambi\u00F3 el \u00E1mbito activo
     */
    public static boolean activate(final long mapId, final String dimensionId, final int layer) {
        if (activeMapId == mapId && activeDimensionId.equals(dimensionId)) {
            if (activeLayer == layer) {
                return false;
            }
            activeLayer = layer;
            revision++;
            return true;
        }
        activeMapId = mapId;
        activeDimensionId = dimensionId;
        activeLayer = layer;
        WAYPOINTS.clear();
        revision++;
        return true;
    }

    public static void deactivate() {
        activeMapId = -1L;
        activeDimensionId = "";
        activeLayer = 0;
        WAYPOINTS.clear();
        revision++;
    }

    /**
     * Reemplaza el contenido solo si coincide con el \u00E1mbito activo.
     */
    public static void apply(final WaypointSnapshotPacket packet) {
        // The layer is not compared, so a snapshot for any layer of the active map and dimension
        // is applied.
        if (packet.mapId() != activeMapId || !packet.dimensionId().equals(activeDimensionId)) {
            return;
        }

        WAYPOINTS.clear();
        for (final MapWaypoint waypoint : packet.waypoints()) {
            WAYPOINTS.put(waypoint.waypointId(), waypoint);
        }
        ClientWaypointDestination.refreshFromScopedSnapshot(
                packet.mapId(),
                packet.dimensionId(),
                packet.layer(),
                packet.waypoints()
        );
        revision++;
    }

    public static List<MapWaypoint> getWaypoints() {
        // Returns an immutable copy, so callers neither change the cache nor see later updates.
        return List.copyOf(WAYPOINTS.values());
    }

    public static int getRevision() {
        return revision;
    }

    public static long getActiveMapId() {
        return activeMapId;
    }

    public static String getActiveDimensionId() {
        return activeDimensionId;
    }

    public static int getActiveLayer() {
        return activeLayer;
    }
}
