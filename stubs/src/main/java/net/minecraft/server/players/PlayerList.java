// Stand-in for the game's PlayerList: the connected players, their login, logout, respawn and saved state.
package net.minecraft.server.players;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtText;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;

/**
 * Unlike the game, which stores player data as compressed binary .dat files, this stub keeps each
 * player's state as a text .snbt file.
 */
public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Fixed at 4 here, while the game takes both distances from the server properties, where each
     * defaults to 10.
     */
    private int viewDistance = 4;
    private int simulationDistance = 4;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getViewDistance() { return viewDistance; }
    public int getSimulationDistance() { return simulationDistance; }

    private Path playerFile(UUID uuid) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".snbt");
    }

    public ServerPlayer placeNewPlayer(String name, UUID uuid) {
        return placeNewPlayer(name, uuid, null);
    }

    /**
     * Creates the player at the world spawn (or where its saved state says), adds it to its level, runs
     * {@code beforeLogin} (e.g. to open its connection) and posts PlayerLoggedInEvent.
     */
    public ServerPlayer placeNewPlayer(String name, UUID uuid, Consumer<ServerPlayer> beforeLogin) {
        if (getPlayer(uuid) != null) throw new IllegalStateException("Player " + name + " is already connected");
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, name, uuid);
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        Path file = playerFile(uuid);
        if (Files.isRegularFile(file)) {
            try {
                player.loadData(NbtText.readFile(file));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read player data {}: {}", file, e.getMessage());
            }
        }
        player.level().addFreshEntity(player);
        players.add(player);
        player.level().updateLoadedChunks(viewDistance);
        if (beforeLogin != null) beforeLogin.accept(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Saves the player, posts PlayerLoggedOutEvent and takes it out of the world (it is then removed). */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        player.closeContainer();
        save(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.discard();
    }

    /** Brings a dead player back at the world spawn with full health and posts PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer player) {
        // The game builds a new player object on respawn and can use a bed or anchor, but this
        // stub revives the same object at the world spawn.
        if (player.isAlive()) return player;
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.setHealth(player.getMaxHealth());
        player.changeLevel(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** Writes {@code <world>/playerdata/<uuid>.snbt}. */
    public void save(ServerPlayer player) {
        Path file = playerFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            NbtText.writeFile(file, player.saveData());
        } catch (IOException e) {
            LOGGER.error("Could not save player {}: {}", player.getScoreboardName(), e.getMessage());
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }
}
