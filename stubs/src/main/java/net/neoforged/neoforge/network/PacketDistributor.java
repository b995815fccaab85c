// Stand-in for the loader's server-side payload sender: encodes payloads and queues them on the players' in-memory connections.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** The last payloads sent to each player who has no client (the host's other players), for the host to show. */
    private static final Map<UUID, Deque<CustomPacketPayload>> UNDELIVERED = new HashMap<>();
    private static final int UNDELIVERED_KEPT = 64;

    private PacketDistributor() {
    }

    /** Queues the payloads for this player's client; kept aside (the last 64) when the player has no client connected. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalConnection connection = LocalConnection.forPlayer(player);
        if (connection == null) {
            keepUndelivered(player, payload);
            for (CustomPacketPayload more : payloads) {
                keepUndelivered(player, more);
            }
            return;
        }
        connection.sendToClient(payload);
        for (CustomPacketPayload more : payloads) {
            connection.sendToClient(more);
        }
    }

    private static synchronized void keepUndelivered(ServerPlayer player, CustomPacketPayload payload) {
        Deque<CustomPacketPayload> kept = UNDELIVERED.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        kept.addLast(payload);
        if (kept.size() > UNDELIVERED_KEPT) {
            kept.removeFirst();
        }
    }

    /** The payloads a player without a client was sent since the last call, oldest first. */
    public static synchronized List<CustomPacketPayload> takeUndelivered(ServerPlayer player) {
        Deque<CustomPacketPayload> kept = UNDELIVERED.remove(player.getUUID());
        return kept == null ? List.of() : new ArrayList<>(kept);
    }
}
