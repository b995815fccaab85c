/*
 * When the server stops, shuts down the loaded-chunk capture manager and then the map storage
 * manager, in that order, passing both the stopping server.
 */
package com.brinovan.mapamundi.event;

import com.brinovan.mapamundi.map.LoadedChunkCaptureManager;
import com.brinovan.mapamundi.map.v3.MapStorageManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class MapStorageEvents {
    private MapStorageEvents() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LoadedChunkCaptureManager.shutdown(event.getServer());
        MapStorageManager.shutdown(event.getServer());
    }
}
