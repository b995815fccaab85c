// Stand-in for the game's Blocks: the vanilla blocks the stand-in's terrain and the mod use.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * Every entry here is a plain Block, so sand does not fall, wheat does not grow, TNT does not
     * ignite and pistons do not push; the game uses its own block subclasses for these behaviours.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air());
    public static final Block STONE = register("stone", Block::new, solid(MapColor.STONE, 1.5F));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, solid(MapColor.GRASS, 0.6F));
    public static final Block DIRT = register("dirt", Block::new, solid(MapColor.DIRT, 0.5F));
    public static final Block SAND = register("sand", Block::new, solid(MapColor.SAND, 0.5F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), BlockBehaviour.Properties.of().mapColor(MapColor.WATER).strength(100.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).strength(100.0F));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, solid(MapColor.SNOW, 0.2F));
    public static final Block OAK_LOG = register("oak_log", Block::new, solid(MapColor.WOOD, 2.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, solid(MapColor.PLANT, 0.2F).noOcclusion());
    public static final Block WHEAT = register("wheat", Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak());
    public static final Block FARMLAND = register("farmland", Block::new, solid(MapColor.DIRT, 0.6F));
    public static final Block NETHERRACK = register("netherrack", Block::new, solid(MapColor.NETHER, 0.4F));
    /**
     * solid() gives bedrock an explosion resistance of -1 as well, while the game pairs its
     * unbreakable -1 destroy time with a very large explosion resistance.
     */
    public static final Block BEDROCK = register("bedrock", Block::new, solid(MapColor.STONE, -1.0F));
    public static final Block END_STONE = register("end_stone", Block::new, solid(MapColor.SAND, 3.0F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, solid(MapColor.COLOR_BLACK, 50.0F));
    public static final Block PISTON = register("piston", Block::new, solid(MapColor.STONE, 1.5F));
    public static final Block TNT = register("tnt", Block::new, solid(MapColor.FIRE, 0.0F));

    private Blocks() {}

    private static BlockBehaviour.Properties solid(MapColor color, float strength) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(strength);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id)));
        BuiltInRegistries.BLOCK.register(id, block);
        return block;
    }

    /** Forces the vanilla blocks into the registry (the host calls it before Items.bootstrap). */
    public static void bootstrap() {
    }
}
