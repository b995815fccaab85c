/*
 * Copies the server's exploration fuel, module policy and temporary ping settings into one packet
 * through current(), and serializes them in a fixed field order. On the receiving side, handle
 * queues ClientPacketHandlers.handleServerRules with the decoded values. Module policies travel as
 * one packed int, which modulePolicy unpacks for a single module.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;
import com.brinovan.mapamundi.network.LegacyNetworkContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record ServerRulesSnapshotPacket(
        MapamundiServerConfig.ExplorationFuelMode fuelMode,
        String customFuelItemId,
        int modulePolicyBits,
        boolean temporaryPingsEnabled,
        int temporaryPingRangeChunks,
        boolean temporaryPingsTeamOnly
) {
    private static final int MAX_ITEM_ID = 256;

    public static ServerRulesSnapshotPacket current() {
        return new ServerRulesSnapshotPacket(
                MapamundiServerConfig.fuelMode(),
                MapamundiServerConfig.customFuelItemId(),
                MapamundiServerConfig.packedModulePolicies(),
                MapamundiServerConfig.temporaryPingsEnabled(),
                MapamundiServerConfig.temporaryPingRangeChunks(),
                MapamundiServerConfig.temporaryPingsTeamOnly()
        );
    }

    /**
     * This reads the policy of one module out of the packed bits, so callers never handle the raw
     * int.
     */
    public ModulePolicy modulePolicy(MapModule module) {
        return ModulePolicy.unpack(modulePolicyBits, module);
    }

    public static void encode(ServerRulesSnapshotPacket packet, FriendlyByteBuf buffer) {
        // The fuel mode is sent as its enum ordinal in one byte, so both sides must share the same
        // constant order for the value to round-trip.
        buffer.writeByte(packet.fuelMode.ordinal());
        buffer.writeUtf(packet.customFuelItemId, MAX_ITEM_ID);
        buffer.writeVarInt(packet.modulePolicyBits);
        buffer.writeBoolean(packet.temporaryPingsEnabled);
        // writeByte keeps only the low eight bits of the range, and decode reads them back
        // unsigned as 0 to 255.
        buffer.writeByte(packet.temporaryPingRangeChunks);
        buffer.writeBoolean(packet.temporaryPingsTeamOnly);
    }

    public static ServerRulesSnapshotPacket decode(FriendlyByteBuf buffer) {
        int fuelId = buffer.readUnsignedByte();
        MapamundiServerConfig.ExplorationFuelMode[] modes =
                MapamundiServerConfig.ExplorationFuelMode.values();
        // readUnsignedByte yields 0 to 255, so only the upper bound can fail. Any index at or
        // above values().length decodes as UNLIMITED instead of throwing.
        MapamundiServerConfig.ExplorationFuelMode fuelMode = fuelId >= 0 && fuelId < modes.length
                ? modes[fuelId]
                : MapamundiServerConfig.ExplorationFuelMode.UNLIMITED;

        return new ServerRulesSnapshotPacket(
                fuelMode,
                buffer.readUtf(MAX_ITEM_ID),
                buffer.readVarInt(),
                buffer.readBoolean(),
                Math.max(1, Math.min(MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS, buffer.readUnsignedByte())),
                buffer.readBoolean()
        );
    }

    public static void handle(ServerRulesSnapshotPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        // The rules are applied inside the queued work, and the packet is marked handled straight
        // away, before that work runs.
        context.enqueueWork(() -> ClientPacketHandlers.handleServerRules(packet));
        context.setPacketHandled(true);
    }
}
