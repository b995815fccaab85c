// Stand-in for the game's ServerLevel: a server dimension with chunk loading around players, saving and its server.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtText;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.Terrain;
import net.minecraft.world.scores.Scoreboard;
import org.slf4j.Logger;

/**
 * Unlike the game, which saves chunks as binary NBT in region files and keeps the world spawn and
 * time in saved world data, this stub writes only the changed blocks and the mobs to one text file
 * per dimension and finds the spawn by searching on first use.
 */
public class ServerLevel extends Level {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Generated chunks kept in memory before the unloaded ones are dropped again. */
    private static final int CHUNK_CACHE_LIMIT = 256;
    private final MinecraftServer server;
    private final Set<Long> loadedChunks = new HashSet<>();
    private BlockPos spawnPos;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, Level.typeOf(dimension), false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }

    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) result.add(p);
        return result;
    }

    // ---- chunks ----

    /** Loaded = within the view distance (a square of chunks) of a player in this level, or the spawn chunk. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Internal hook, run every tick: recomputes the loaded chunks and drops far unmodified ones from memory. */
    public void updateLoadedChunks(int viewDistance) {
        // Chunks count as loaded here only through this square around each player plus one spawn
        // chunk in the overworld, rebuilt on each call; the game tracks loading through its chunk
        // ticket system instead.
        loadedChunks.clear();
        if (dimension().equals(Level.OVERWORLD)) {
            BlockPos spawn = getSharedSpawnPos();
            loadedChunks.add(ChunkPos.asLong(spawn.getX() >> 4, spawn.getZ() >> 4));
        }
        for (ServerPlayer player : players()) {
            int cx = player.blockPosition().getX() >> 4;
            int cz = player.blockPosition().getZ() >> 4;
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                    loadedChunks.add(ChunkPos.asLong(cx + dx, cz + dz));
                }
            }
        }
        if (chunks.size() > CHUNK_CACHE_LIMIT) dropChunks(loadedChunks::contains);
    }

    /** The world spawn: the overworld's first land column found around 0,0; other levels use 0,0. */
    public BlockPos getSharedSpawnPos() {
        // The spawn is found by a ring search over the terrain height and cached in memory only,
        // not read from saved world data as in the game.
        if (spawnPos == null) {
            int sx = 0;
            int sz = 0;
            if (dimension().equals(Level.OVERWORLD)) {
                search:
                for (int r = 0; r <= 512; r += 4) {
                    for (int x = -r; x <= r; x += 4) {
                        for (int z = -r; z <= r; z += 4) {
                            if ((Math.abs(x) == r || Math.abs(z) == r) && Terrain.overworldHeight(x, z) > Terrain.SEA_LEVEL) {
                                sx = x;
                                sz = z;
                                break search;
                            }
                        }
                    }
                }
            }
            spawnPos = new BlockPos(sx, getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz), sz);
        }
        return spawnPos;
    }

    /** Internal hook, run every tick: advances the game time. */
    public void tickTime() { gameTime++; }

    // ---- saving ----

    /** The folder of this level's files: {@code <world>/dimensions/<namespace>/<path>}. */
    public Path levelDir() {
        Identifier id = dimension().identifier();
        return server.getWorldDir().resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    /** Internal hook: writes the changed blocks and the mobs as text. */
    public void save() {
        CompoundTag root = new CompoundTag();
        root.putLong("GameTime", gameTime);
        ListTag blocks = new ListTag();
        for (Map<Long, BlockState> chunkEdits : edits.values()) {
            for (Map.Entry<Long, BlockState> e : chunkEdits.entrySet()) {
                BlockPos pos = unpackPos(e.getKey());
                CompoundTag tag = new CompoundTag();
                tag.putInt("x", pos.getX());
                tag.putInt("y", pos.getY());
                tag.putInt("z", pos.getZ());
                tag.putString("Name", String.valueOf(e.getValue().getBlock().id()));
                blocks.add(tag);
            }
        }
        root.put("Blocks", blocks);
        ListTag mobs = new ListTag();
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && !mob.isRemoved()) {
                CompoundTag tag = new CompoundTag();
                mob.saveBasics(tag);
                tag.putFloat("Health", mob.getHealth());
                mobs.add(tag);
            }
        }
        root.put("Entities", mobs);
        try {
            Files.createDirectories(levelDir());
            NbtText.writeFile(levelDir().resolve("level.snbt"), root);
        } catch (IOException e) {
            LOGGER.error("Could not save {}: {}", dimension().identifier(), e.getMessage());
        }
    }

    /** Internal hook: reads what {@link #save()} wrote, if anything. */
    public void load() {
        Path file = levelDir().resolve("level.snbt");
        if (!Files.isRegularFile(file)) return;
        CompoundTag root;
        try {
            root = NbtText.readFile(file);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}: {}", file, e.getMessage());
            return;
        }
        gameTime = root.getLongOr("GameTime", 0L);
        ListTag blocks = root.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag tag = blocks.getCompoundOrEmpty(i);
            Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
            if (block == null) {
                LOGGER.warn("Unknown block {} in {}", tag.getStringOr("Name", ""), file);
                continue;
            }
            setBlock(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), block.defaultBlockState());
        }
        ListTag mobs = root.getListOrEmpty("Entities");
        for (int i = 0; i < mobs.size(); i++) {
            CompoundTag tag = mobs.getCompoundOrEmpty(i);
            Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
            Entity entity = type == null ? null : type.create(this);
            if (entity == null) continue;
            entity.loadBasics(tag);
            if (entity instanceof LivingEntity living) living.setHealth(tag.getFloatOr("Health", living.getMaxHealth()));
            addFreshEntity(entity);
        }
    }
}
