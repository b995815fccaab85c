// Stand-in for the loader's payload context: who the payload concerns on this side, and the connection's controls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the sending ServerPlayer; on the client, the local player. */
    Player player();

    /** Ends the connection; the host reports the reason and leaves the world. */
    void disconnect(Component reason);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    /** True when this context is on the client side. */
    boolean isClientSide();

    /** Runs the task on this side's main thread: handlers already run there, so it runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
