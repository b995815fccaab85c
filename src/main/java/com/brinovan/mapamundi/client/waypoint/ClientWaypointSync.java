/*
 * Decides when to ask the server for the waypoints of the active map, dimension and layer.
 * activate forwards the scope to ClientWaypointCache. On a new map or dimension it also resets the
 * timer and queues a request. tick sends a request when one is pending, or otherwise once every
 * 100 ticks. requestNow queues a request for the next tick, and deactivate stops requests and
 * empties the cache.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.network.packet.RequestWaypointsPacket;

public final class ClientWaypointSync {

    private static final int PERIODIC_REFRESH_TICKS = 100;

    private static long activeMapId = -1L;
    private static String activeDimensionId = "";
    private static int activeLayer;
    private static int ticksSinceRequest;
    private static boolean requestPending;

    private ClientWaypointSync() {
    }

    public static boolean activate(final long mapId, final String dimensionId, final int layer) {
        final boolean changed = ClientWaypointCache.activate(mapId, dimensionId, layer);
        // A layer change alone queues no request here; the next periodic or queued request carries
        // the new layer.
        if (activeMapId == mapId && activeDimensionId.equals(dimensionId)) {
            activeLayer = layer;
            return changed;
        }

        activeMapId = mapId;
        activeDimensionId = dimensionId;
        activeLayer = layer;
        ticksSinceRequest = 0;
        requestPending = true;
        return true;
    }

    public static void deactivate() {
        activeMapId = -1L;
        activeDimensionId = "";
        activeLayer = 0;
        ticksSinceRequest = 0;
        requestPending = false;
        ClientWaypointCache.deactivate();
    }

    public static void requestNow() {
        // Ignored while no map is active, so nothing stays queued for a later map.
        if (activeMapId > 0L) {
            requestPending = true;
        }
    }

    public static void tick() {
        if (activeMapId <= 0L) {
            return;
        }

        // Example: with nothing pending, the counter reaches 100 on the hundredth call, a request
        // is sent, and the counter restarts at 0.
        ticksSinceRequest++;
        if (!requestPending && ticksSinceRequest < PERIODIC_REFRESH_TICKS) {
            return;
        }

        ClientNetworkSender.sendToServer(new RequestWaypointsPacket(activeMapId, activeDimensionId, activeLayer));
        requestPending = false;
        ticksSinceRequest = 0;
    }
}
