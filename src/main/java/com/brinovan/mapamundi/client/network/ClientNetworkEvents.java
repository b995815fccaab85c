/*
 * Registers ModNetwork.handleOnClient as the client handler for the MapamundiPayload type. The
 * EventBusSubscriber annotation makes this run only on the client distribution, during NeoForge's
 * payload-handler registration event.
 */
package com.brinovan.mapamundi.client.network;

import com.brinovan.mapamundi.network.MapamundiPayload;
import com.brinovan.mapamundi.network.ModNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "mapamundi", value = Dist.CLIENT)
public final class ClientNetworkEvents {
    private ClientNetworkEvents() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(MapamundiPayload.TYPE, ModNetwork::handleOnClient);
    }
}
