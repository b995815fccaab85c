// Stand-in for the loader's server-side payload sender: encodes payloads and queues them on the players' in-memory connections.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Queues the payloads for this player's client; dropped when the player has no client connected. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalConnection connection = LocalConnection.forPlayer(player);
        if (connection == null) {
            return;
        }
        connection.sendToClient(payload);
        for (CustomPacketPayload more : payloads) {
            connection.sendToClient(more);
        }
    }

    /** Queues the payloads for every connected client. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (LocalConnection connection : LocalConnection.all()) {
            connection.sendToClient(payload);
            for (CustomPacketPayload more : payloads) {
                connection.sendToClient(more);
            }
        }
    }
}
