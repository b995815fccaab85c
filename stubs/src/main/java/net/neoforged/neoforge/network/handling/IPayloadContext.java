// Stand-in for the loader's payload context: who the payload concerns on this side, and the connection's controls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the sending ServerPlayer; on the client, the local player. */
    Player player();

    /** Ends the connection; the host reports the reason and leaves the world. */
    void disconnect(Component reason);
}
