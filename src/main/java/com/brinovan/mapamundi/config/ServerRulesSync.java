package com.brinovan.mapamundi.config;

import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.ServerRulesSnapshotPacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Envía a los clientes las reglas actuales del servidor. */
public final class ServerRulesSync {
    private ServerRulesSync() {
    }

    public static void send(ServerPlayer player) {
        ModNetwork.sendToPlayer(player, ServerRulesSnapshotPacket.current());
    }

    /**
     * One snapshot is built for all online players, so every player receives the same rules.
     */
    public static void broadcast(MinecraftServer server) {
        ServerRulesSnapshotPacket snapshot = ServerRulesSnapshotPacket.current();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ModNetwork.sendToPlayer(player, snapshot);
        }
    }
}
