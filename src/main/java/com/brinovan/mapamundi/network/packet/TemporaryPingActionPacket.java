/*
 * Tells the server that a client triggered its temporary ping action. The packet carries no data,
 * so encode writes nothing and decode builds an empty record. Handle passes the sender to
 * TemporaryPingManager.handleAction on the work queue.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.network.LegacyNetworkContext;
import com.brinovan.mapamundi.ping.TemporaryPingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record TemporaryPingActionPacket() {
    public static void encode(TemporaryPingActionPacket packet, FriendlyByteBuf buffer) {
    }

    public static TemporaryPingActionPacket decode(FriendlyByteBuf buffer) {
        return new TemporaryPingActionPacket();
    }

    public static void handle(TemporaryPingActionPacket packet, Supplier<LegacyNetworkContext> contextSupplier) {
        LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> TemporaryPingManager.handleAction(context.getSender()));
        context.setPacketHandled(true);
    }
}
