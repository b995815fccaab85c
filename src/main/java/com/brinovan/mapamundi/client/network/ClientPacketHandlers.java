/*
 * Holds static entry points that each take one decoded server packet and pass it on unchanged. Map
 * data, the player's waypoints, mob and player radar, temporary pings and the full waypoint list
 * each go to their own cache's apply method. Server rules are unpacked field by field into
 * ClientServerRules, and the destination packet either marks or clears the active destination. No
 * handler keeps state of its own.
 */
package com.brinovan.mapamundi.client.network;

import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.client.map.v3.ClientMapDataCache;
import com.brinovan.mapamundi.client.ping.ClientTemporaryPingCache;
import com.brinovan.mapamundi.client.radar.ClientMobRadarCache;
import com.brinovan.mapamundi.client.radar.ClientPlayerRadarCache;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointCache;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointDestination;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointManagerCache;
import com.brinovan.mapamundi.network.packet.AllWaypointsSnapshotPacket;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;
import com.brinovan.mapamundi.network.packet.MobRadarDeltaPacket;
import com.brinovan.mapamundi.network.packet.PlayerRadarSnapshotPacket;
import com.brinovan.mapamundi.network.packet.ServerRulesSnapshotPacket;
import com.brinovan.mapamundi.network.packet.SetWaypointDestinationPacket;
import com.brinovan.mapamundi.network.packet.TemporaryPingSnapshotPacket;
import com.brinovan.mapamundi.network.packet.WaypointSnapshotPacket;

/**
 * Solo se separan los paquetes y cada uno pasa a su caché correspondiente.
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    // Llegan chunks nuevos o actualizados desde el servidor.
    public static void handleMapDataBatch(MapDataBatchPacket packet) {
        ClientMapDataCache.apply(packet);
    }

    // Llega la lista de waypoints del jugador.
    public static void handleWaypointSnapshot(WaypointSnapshotPacket packet) {
        ClientWaypointCache.apply(packet);
    }

    // Aplica cambios pequeños de entidades cercanas al radar.
    public static void handleMobRadarDelta(MobRadarDeltaPacket packet) {
        ClientMobRadarCache.apply(packet);
    }

    // Actualiza la caché de jugadores remotos.
    public static void handlePlayerRadarSnapshot(PlayerRadarSnapshotPacket packet) {
        ClientPlayerRadarCache.apply(packet);
    }

    // Marca el destino recibido o lo borra si no viene ninguno.
    public static void handleWaypointDestination(SetWaypointDestinationPacket packet) {
        // A null waypoint is how the packet says that no destination is set.
        if (packet.waypoint() == null) {
            ClientWaypointDestination.clear();
        } else {
            ClientWaypointDestination.mark(packet.waypoint());
        }
    }

    /**
     * The six arguments must follow the parameter order of ClientServerRules.apply. Reordering two
     * parameters of the same type would silently swap those settings.
     */
    public static void handleServerRules(ServerRulesSnapshotPacket packet) {
        ClientServerRules.apply(
                packet.fuelMode(),
                packet.customFuelItemId(),
                packet.modulePolicyBits(),
                packet.temporaryPingsEnabled(),
                packet.temporaryPingRangeChunks(),
                packet.temporaryPingsTeamOnly()
        );
    }

    /**
     * Replaces the whole ping set rather than merging, because the cache clears itself before
     * loading the snapshot.
     */
    public static void handleTemporaryPingSnapshot(TemporaryPingSnapshotPacket packet) {
        ClientTemporaryPingCache.apply(packet);
    }

    /**
     * Feeds the snapshot of all waypoints to the manager cache, which is kept apart from the
     * player's own list that handleWaypointSnapshot updates.
     */
    public static void handleAllWaypointsSnapshot(AllWaypointsSnapshotPacket packet) {
        ClientWaypointManagerCache.apply(packet);
    }
}
