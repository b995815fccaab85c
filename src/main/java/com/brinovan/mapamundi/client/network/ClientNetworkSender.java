/*
 * Wraps any outgoing packet object in a serverbound payload built by ModNetwork and sends it to
 * the server through NeoForge's client distributor.
 */
package com.brinovan.mapamundi.client.network;

import com.brinovan.mapamundi.network.ModNetwork;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ClientNetworkSender {
    private ClientNetworkSender() {
    }

    public static void sendToServer(Object packet) {
        ClientPacketDistributor.sendToServer(ModNetwork.createServerboundPayload(packet));
    }
}
