// Stand-in for the game's ClientPacketListener: the client's side of the (in-memory) connection; knows the online players.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final boolean remote;

    public ClientPacketListener(MinecraftServer server, boolean remote) {
        this.server = server;
        this.remote = remote;
    }

    /** Info for a player on the server's player list, or null when no such player is online. */
    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) {
            return null;
        }
        return new PlayerInfo(id, player.getName().getString(), DefaultPlayerSkin.get(id));
    }
}
