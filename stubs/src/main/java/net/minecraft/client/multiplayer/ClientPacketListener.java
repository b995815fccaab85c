// Stand-in for the game's ClientPacketListener: the client's side of the (in-memory) connection; knows the online players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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

    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            result.add(new PlayerInfo(player.getUUID(), player.getName().getString(), DefaultPlayerSkin.get(player.getUUID())));
        }
        return result;
    }

    public boolean isRemote() {
        return remote;
    }

    /** The server at the other end (the same process; kept for the stand-in's glue). */
    public MinecraftServer server() {
        return server;
    }
}
