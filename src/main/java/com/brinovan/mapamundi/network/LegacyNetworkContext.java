/*
 * Carries the sending server player, which may be null, into a decoded packet's handler. It also
 * records whether that handler marked the packet handled.
 */
package com.brinovan.mapamundi.network;

import net.minecraft.server.level.ServerPlayer;

public final class LegacyNetworkContext {
    private final ServerPlayer sender;
    private boolean handled;

    LegacyNetworkContext(ServerPlayer sender) {
        this.sender = sender;
    }

    public ServerPlayer getSender() {
        return sender;
    }

    // Runs the task immediately on the calling thread.
    public void enqueueWork(Runnable task) {
        task.run();
    }

    public void setPacketHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isPacketHandled() {
        return handled;
    }
}
