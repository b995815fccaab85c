// Stand-in for the loader's client-side payload sender: encodes payloads and queues them on the host client's connection.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.LocalConnection;

import org.slf4j.LoggerFactory;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /** Queues the payloads for the server; dropped with a warning when not connected. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalConnection connection = LocalConnection.current();
        if (connection == null) {
            LoggerFactory.getLogger("ClientPacketDistributor").warn("Not connected; dropping payload {}", payload.type().id());
            return;
        }
        connection.sendToServer(payload);
        for (CustomPacketPayload more : payloads) {
            connection.sendToServer(more);
        }
    }
}
