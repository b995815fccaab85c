/*
 * Decides which chunk tiles or region overviews the client requests from the server and sends
 * those requests in small batches. queueVisibleArea replaces the pending queue with the units
 * covering a visible block rectangle, ordered in square rings outward from its centre. It queues
 * only units that were never asked for, were asked long enough ago, or are forced. tick advances a
 * tick counter used for that check and sends at most one packet of same-mode requests while no
 * screen other than the world map is open. activate and deactivate keep this class and
 * ClientMapDataCache pointed at the same map, dimension and layer.
 */
package com.brinovan.mapamundi.client.map.v3;

import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.client.screen.WorldMapScreen;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataRequest;
import com.brinovan.mapamundi.network.packet.RequestMapDataPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

public final class ClientMapDataSync {
    private static final int REQUESTS_PER_PACKET = 64;
    private static final int MAX_PENDING = 16384;
    /**
     * Minimum number of ticks before the same unit is requested again without forceRefresh.
     */
    private static final int STALE_AFTER_TICKS = 100;
    private static final int MAX_REQUEST_HISTORY = 32_768;
    private static final ArrayDeque<QueuedRequest> QUEUE = new ArrayDeque<>();
    private static final Set<RequestKey> QUEUED = new HashSet<>();
    /**
     * Uses access order and is capped at MAX_REQUEST_HISTORY; an evicted key is treated as never
     * requested.
     */
    private static final Map<RequestKey, Integer> LAST_REQUEST_TICK =
            new LinkedHashMap<>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<RequestKey, Integer> eldest) {
                    return size() > MAX_REQUEST_HISTORY;
                }
            };
    private static long activeMapId = -1L;
    private static String activeDimensionId = "";
    private static int activeLayer = 0;
    private static int clientTick = 0;

    private ClientMapDataSync() {
    }

    /**
     * The cache is activated first and its result kept. A new target here also wipes pending
     * requests and request history, which belong to the old map.
     */
    public static boolean activate(long mapId, String dimensionId, int layer) {
        boolean changed = ClientMapDataCache.activate(mapId, dimensionId, layer);
        // When this class already has the same target, it still returns the cache's answer, so a
        // cache switched on its own is reported.
        if (activeMapId == mapId && activeDimensionId.equals(dimensionId) && activeLayer == layer) {
            return changed;
        }
        activeMapId = mapId;
        activeDimensionId = dimensionId;
        activeLayer = layer;
        QUEUE.clear();
        QUEUED.clear();
        LAST_REQUEST_TICK.clear();
        return true;
    }

    public static void deactivate() {
        activeMapId = -1L;
        activeDimensionId = "";
        activeLayer = 0;
        QUEUE.clear();
        QUEUED.clear();
        LAST_REQUEST_TICK.clear();
        ClientMapDataCache.deactivate();
    }

    public static void queueVisibleArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, double blocksPerPixel, boolean forceRefresh) {
        // Requires an active map id above zero and a rectangle whose minimum does not exceed its
        // maximum.
        if (activeMapId <= 0L || minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            return;
        }

        // Uses the same threshold of 4 blocks per pixel as ClientMapDataCache, so the requested
        // kind matches what sampling reads at this zoom.
        MapDataMode mode = blocksPerPixel >= 4.0 ? MapDataMode.REGION_OVERVIEW : MapDataMode.CHUNK_TILE;
        // Requests still pending for an earlier view are dropped, leaving only the latest view
        // queued.
        QUEUE.clear();
        QUEUED.clear();
        int unitSize = mode == MapDataMode.CHUNK_TILE ? 16 : 512;
        int minX = Math.floorDiv(minBlockX, unitSize);
        int maxX = Math.floorDiv(maxBlockX, unitSize);
        int minZ = Math.floorDiv(minBlockZ, unitSize);
        int maxZ = Math.floorDiv(maxBlockZ, unitSize);
        int centerX = Math.floorDiv(minBlockX + (maxBlockX - minBlockX) / 2, unitSize);
        int centerZ = Math.floorDiv(minBlockZ + (maxBlockZ - minBlockZ) / 2, unitSize);
        // The farthest rectangle edge from the centre, measured in units, bounds the number of
        // rings.
        int maximumRing = Math.max(Math.max(Math.abs(minX - centerX), Math.abs(maxX - centerX)),
                Math.max(Math.abs(minZ - centerZ), Math.abs(maxZ - centerZ)));

        // Rings grow outward so units near the centre are queued first, and every loop stops once
        // MAX_PENDING is reached.
        for (int ring = 0; ring <= maximumRing && QUEUE.size() < MAX_PENDING; ring++) {
            for (int offsetZ = -ring; offsetZ <= ring && QUEUE.size() < MAX_PENDING; offsetZ++) {
                for (int offsetX = -ring; offsetX <= ring && QUEUE.size() < MAX_PENDING; offsetX++) {
                    // Keeps only the border cells of each square ring. For example, ring 1 visits
                    // 9 offsets and keeps the 8 that have a coordinate of plus or minus 1.
                    if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != ring) continue;
                    int x = centerX + offsetX;
                    int z = centerZ + offsetZ;
                    // When the rectangle is not square, outer rings extend past it, and those
                    // cells are dropped.
                    if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                    RequestKey key = new RequestKey(mode, x, z);
                    if (QUEUED.contains(key)) continue;

                    int knownRevision = ClientMapDataCache.getKnownRevision(mode, x, z);
                    Integer lastTick = LAST_REQUEST_TICK.get(key);
                    // For example, a unit last asked at tick 200 is skipped at tick 290, since 90
                    // < 100, unless forceRefresh is set.
                    boolean stale = lastTick == null || clientTick - lastTick >= STALE_AFTER_TICKS;
                    if (forceRefresh || lastTick == null || stale) {
                        QUEUE.addLast(new QueuedRequest(key, new MapDataRequest(x, z, knownRevision)));
                        QUEUED.add(key);
                    }
                }
            }
        }
    }

    /**
     * The counter advances even when sending is skipped, so staleness is measured in client ticks.
     */
    public static void tick() {
        clientTick++;
        Minecraft minecraft = Minecraft.getInstance();
        // Sending pauses while another screen is open and continues when no screen is shown.
        if (minecraft.gui.screen() != null && !(minecraft.gui.screen() instanceof WorldMapScreen)) {
            return;
        }
        if (activeMapId <= 0L || QUEUE.isEmpty()) {
            return;
        }

        QueuedRequest first = QUEUE.peekFirst();
        if (first == null) {
            return;
        }
        MapDataMode mode = first.key().mode();
        ArrayList<MapDataRequest> batch = new ArrayList<>(REQUESTS_PER_PACKET);
        // A packet carries one mode, so the batch stops at the first request of another mode or at
        // 64. For example, 150 chunk requests go out as 64, 64 and 22 over three ticks.
        while (batch.size() < REQUESTS_PER_PACKET) {
            QueuedRequest queued = QUEUE.peekFirst();
            if (queued == null || queued.key().mode() != mode) {
                break;
            }
            QUEUE.removeFirst();
            QUEUED.remove(queued.key());
            // The tick is recorded at send time, and queueVisibleArea checks it later for
            // staleness.
            LAST_REQUEST_TICK.put(queued.key(), clientTick);
            batch.add(queued.request());
        }
        if (!batch.isEmpty()) {
            ClientNetworkSender.sendToServer(new RequestMapDataPacket(mode, activeMapId, activeDimensionId, activeLayer, batch));
        }
    }

    /**
     * Record equality makes requests with the same mode and coordinates match in QUEUED and
     * LAST_REQUEST_TICK.
     */
    private record RequestKey(MapDataMode mode, int x, int z) {
    }

    private record QueuedRequest(RequestKey key, MapDataRequest request) {
    }
}
