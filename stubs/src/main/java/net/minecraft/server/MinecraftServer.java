// Stand-in for the game's MinecraftServer: levels, players, rules, saved data, commands and recipes, ticked on one thread.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtText;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;

/**
 * Nothing here runs its own loop: the caller drives start, tick and stop, unlike the game's
 * server, which ticks itself on a thread of its own.
 */
public abstract class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Autosave every five minutes of ticks, as the game does. */
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private final PackRepository packRepository = new PackRepository();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private RecipeManager recipeManager;
    private int tickCount;
    private boolean running;

    protected MinecraftServer(Path worldDir) {
        Blocks.bootstrap();
        EntityType.bootstrap();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.dataStorage = new DimensionDataStorage(getWorldPath(LevelResource.DATA_DIR));
    }

    // ---- lifecycle ----

    /** Creates the three levels, reads the world files, loads SERVER configs, commands and recipes, posts the start events. */
    public void start() {
        if (running) return;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create world folder " + worldDir, e);
        }
        // Only the three vanilla dimensions are created, whereas the game also creates levels for
        // dimensions that data packs add.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key);
            levels.put(key, level);
            level.load();
        }
        loadWorldInfo();
        ConfigTracker.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        recipeManager = RecipeManager.load(this);
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        for (ServerLevel level : levels.values()) level.updateLoadedChunks(playerList.getViewDistance());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /**
     * One tick: runs the tasks queued before it, advances time, updates loaded chunks, ticks entities and players
     * (inventory items, PlayerTickEvent) and posts the server tick events.
     */
    public void tick() {
        if (!running) return;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error running a queued task", e);
            }
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tickTime();
            level.updateLoadedChunks(playerList.getViewDistance());
            level.tickEntities();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveAll();
    }

    /** Posts ServerStoppingEvent, logs every player out, saves everything, unloads SERVER configs, posts ServerStoppedEvent. */
    public void stop() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        saveAll();
        running = false;
        tasks.clear();
        ConfigTracker.unloadConfigs(ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Internal hook: saves saved data, levels, players and the world info. */
    public void saveAll() {
        dataStorage.save();
        for (ServerLevel level : levels.values()) level.save();
        playerList.saveAll();
        saveWorldInfo();
    }

    /**
     * This text file belongs to the stub; the game saves world-wide state in binary NBT files such
     * as level.dat.
     */
    private Path worldInfoFile() { return worldDir.resolve("world.snbt"); }

    private void saveWorldInfo() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("TickCount", tickCount);
        tag.put("GameRules", gameRules.save());
        tag.put("Teams", scoreboard.saveTeams());
        try {
            NbtText.writeFile(worldInfoFile(), tag);
        } catch (IOException e) {
            LOGGER.error("Could not save {}: {}", worldInfoFile(), e.getMessage());
        }
    }

    private void loadWorldInfo() {
        if (!Files.isRegularFile(worldInfoFile())) return;
        try {
            CompoundTag tag = NbtText.readFile(worldInfoFile());
            tickCount = tag.getIntOr("TickCount", 0);
            gameRules.load(tag.getCompoundOrEmpty("GameRules"));
            scoreboard.loadTeams(tag.getListOrEmpty("Teams"));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}: {}", worldInfoFile(), e.getMessage());
        }
    }

    // ---- tasks ----

    /** Queues a task for the start of the next tick (always queued, even from inside a tick; any thread may queue). */
    public void execute(Runnable task) {
        // In the game, execute called on the server thread usually runs the task at once instead
        // of queuing it, so code that waits a tick here may not in the game.
        tasks.add(task);
    }

    // ---- accessors ----

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PackRepository getPackRepository() { return packRepository; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public int getTickCount() { return tickCount; }
    public Path getWorldDir() { return worldDir; }

    public Path getWorldPath(LevelResource resource) {
        return resource == LevelResource.ROOT ? worldDir : worldDir.resolve(resource.id());
    }

    /** Selects the packs and reloads the recipes (the only data here); the future is already complete. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        // In the game, the reload is asynchronous and covers all data-pack content, such as tags
        // and loot tables, not only recipes.
        recipeManager = RecipeManager.load(this);
        return CompletableFuture.completedFuture(null);
    }
}
