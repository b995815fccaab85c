// Stand-in for the game's Level: a dimension's blocks (generated terrain plus edits), entities and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.Terrain;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    protected long gameTime;
    /** Generated chunks by packed chunk position (dropped and regenerated at will). */
    protected final Map<Long, ChunkData> chunks = new HashMap<>();
    /** Every block set since generation, by chunk, then by packed block position; survives regeneration and is saved. */
    protected final Map<Long, Map<Long, BlockState>> edits = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Scoreboard ownScoreboard = new Scoreboard();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    /** A client-side level. */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this(dimension, dimensionType, true);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace(path));
    }

    /** The build height of the three dimensions (overworld -64/384, nether and end 0/256). */
    public static DimensionType typeOf(ResourceKey<Level> dimension) {
        if (dimension.equals(NETHER)) return DimensionType.NETHER;
        if (dimension.equals(END)) return DimensionType.END;
        return DimensionType.OVERWORLD;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return clientSide; }
    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    public int getMinY() { return dimensionType.minY(); }
    public int getMaxY() { return dimensionType.maxY() - 1; }
    public boolean isOutsideBuildHeight(int y) { return y < dimensionType.minY() || y >= dimensionType.maxY(); }
    public Scoreboard getScoreboard() { return ownScoreboard; }

    // ---- blocks ----

    public static long packPos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static BlockPos unpackPos(long packed) {
        int x = (int) (packed >> 38);
        int z = (int) (packed << 26 >> 38);
        int y = (int) (packed << 52 >> 52);
        return new BlockPos(x, y, z);
    }

    /** The chunk at that chunk position, generated (with edits re-applied) when absent. */
    protected ChunkData chunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        ChunkData chunk = chunks.get(key);
        if (chunk == null) {
            chunk = Terrain.generate(dimension, dimensionType, chunkX, chunkZ);
            Map<Long, BlockState> chunkEdits = edits.get(key);
            if (chunkEdits != null) {
                for (Map.Entry<Long, BlockState> e : chunkEdits.entrySet()) {
                    BlockPos pos = unpackPos(e.getKey());
                    chunk.set(pos.getX(), pos.getY(), pos.getZ(), e.getValue());
                }
            }
            chunks.put(key, chunk);
        }
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return chunk(pos.getX() >> 4, pos.getZ() >> 4).get(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    /** Sets a block; false when outside the build height or unchanged. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        BlockState old = chunk(cx, cz).set(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (old == state) return false;
        edits.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LinkedHashMap<>()).put(packPos(pos.getX(), pos.getY(), pos.getZ()), state);
        return true;
    }

    public boolean removeBlock(BlockPos pos) { return setBlock(pos, Blocks.AIR.defaultBlockState()); }

    /** One above the top block matching the heightmap type, or the minimum build height for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return chunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    /** Whether a chunk is loaded; a client level has every chunk. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** Internal hook: drops generated chunks that {@code keep} rejects (they regenerate with their edits). */
    protected void dropChunks(Predicate<Long> keep) {
        chunks.keySet().removeIf(key -> !keep.test(key));
    }

    /** Steps along the ray 0.05 blocks at a time; the first block with a collision shape (or a fluid, when asked) is hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        BlockPos previous = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z));
            if (pos.equals(previous)) continue;
            BlockState state = getBlockState(pos);
            boolean solid = !state.isAir() && !state.getCollisionShape(this, pos).isEmpty();
            if (solid || context.fluidMode().canPick(state.getFluidState())) {
                Direction face = previous == null ? facing(delta, true) : enteredFace(previous, pos);
                return new BlockHitResult(point, face, pos, previous == null);
            }
            previous = pos;
        }
        Vec3 to = context.getTo();
        return BlockHitResult.miss(to, facing(delta, true), new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    private static Direction enteredFace(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        return facing(new Vec3(dx, dy, dz), true);
    }

    /** The direction along the vector's main axis, or against it when {@code opposite}. */
    private static Direction facing(Vec3 v, boolean opposite) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        double sign = opposite ? -1 : 1;
        if (ay >= ax && ay >= az) return v.y * sign > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return v.x * sign > 0 ? Direction.EAST : Direction.WEST;
        return v.z * sign > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Internal hook: takes the entity out of this level (it is not marked removed). */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area)) {
                T t = type.cast(e);
                if (filter.test(t)) result.add(t);
            }
        }
        return result;
    }

    /** Internal hook: ticks every entity but players (the server ticks those). */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && !(e instanceof net.minecraft.world.entity.player.Player)) e.tick();
        }
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
