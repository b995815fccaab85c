/*
 * Holds every waypoint of one map, across all dimensions and layers, for the waypoint manager
 * list. activate switches the map and empties the list only when the id differs. apply accepts a
 * full snapshot only for the active map and replaces the entries. It then refreshes the stored
 * destination and bumps the revision the screen polls.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.network.packet.AllWaypointsSnapshotPacket;
import com.brinovan.mapamundi.waypoint.MapWaypoint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache cliente de todos los marcadores de un mapa.
 */
public final class ClientWaypointManagerCache {

    private static final Map<Long, MapWaypoint> WAYPOINTS = new LinkedHashMap<>();
    private static long activeMapId = -1L;
    private static int revision;

    private ClientWaypointManagerCache() {
    }

    public static void activate(final long mapId) {
        if (activeMapId == mapId) {
            return;
        }
        activeMapId = mapId;
        WAYPOINTS.clear();
        revision++;
    }

    public static void apply(final AllWaypointsSnapshotPacket packet) {
        // Replies for a map that is no longer active are dropped.
        if (packet.mapId() != activeMapId) {
            return;
        }
        WAYPOINTS.clear();
        for (final MapWaypoint waypoint : packet.waypoints()) {
            WAYPOINTS.put(waypoint.waypointId(), waypoint);
        }
        ClientWaypointDestination.refreshFromAllSnapshot(packet.mapId(), packet.waypoints());
        revision++;
    }

    public static List<MapWaypoint> getWaypoints() {
        // Returns an immutable copy in arrival order; the screen sorts its own copy.
        return List.copyOf(WAYPOINTS.values());
    }

    public static MapWaypoint getWaypoint(final long waypointId) {
        return WAYPOINTS.get(waypointId);
    }

    public static int getRevision() {
        return revision;
    }
}
