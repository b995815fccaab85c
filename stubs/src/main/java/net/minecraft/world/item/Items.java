// Stand-in for the game's Items: the vanilla items the mod and the host use, registered in the item registry on first use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item SAND = registerBlock(Blocks.SAND);
    public static final Item SNOW_BLOCK = registerBlock(Blocks.SNOW_BLOCK);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_LEAVES = registerBlock(Blocks.OAK_LEAVES);
    public static final Item FARMLAND = registerBlock(Blocks.FARMLAND);
    public static final Item NETHERRACK = registerBlock(Blocks.NETHERRACK);
    public static final Item BEDROCK = registerBlock(Blocks.BEDROCK);
    public static final Item END_STONE = registerBlock(Blocks.END_STONE);
    public static final Item OBSIDIAN = registerBlock(Blocks.OBSIDIAN);
    public static final Item PISTON = registerBlock(Blocks.PISTON);
    public static final Item TNT = registerBlock(Blocks.TNT);
    /**
     * These are plain Items here, not BlockItems of their blocks as in the game, so BlockItem
     * checks and getBlock do not apply to them.
     */
    public static final Item OAK_PLANKS = register("oak_planks", Item::new, Item.Properties::useBlockDescriptionPrefix);
    public static final Item CARTOGRAPHY_TABLE = register("cartography_table", Item::new, Item.Properties::useBlockDescriptionPrefix);

    public static final Item PAPER = register("paper");
    public static final Item MAP = register("map");
    public static final Item INK_SAC = register("ink_sac");
    public static final Item BUCKET = register("bucket", Item::new, p -> p.stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, p -> p.stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, p -> p.stacksTo(1));
    public static final Item COMPASS = register("compass");
    public static final Item REDSTONE = register("redstone");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, p -> p.stacksTo(16));
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item BONE = register("bone");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item SPIDER_EYE = register("spider_eye");
    public static final Item LEATHER = register("leather");
    public static final Item BOOK = register("book");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item STRING = register("string");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item FEATHER = register("feather");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item WHEAT = register("wheat");

    /** The sixteen banners, one per dye colour (minecraft:white_banner ...). */
    public static final DyedItems BANNER = new DyedItems("banner", color -> register(color.getName() + "_banner",
            properties -> new BannerItem(color, properties), p -> p.stacksTo(16).useBlockDescriptionPrefix()));

    private Items() {
    }

    /** Makes sure every vanilla item above is registered (touching the class runs the registrations). */
    public static void bootstrap() {
    }

    private static Item register(String name) {
        return register(name, Item::new, p -> p);
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, UnaryOperator<Item.Properties> properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = factory.apply(properties.apply(Item.Properties.of(id)));
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }

    private static Item registerBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Item item = new BlockItem(block, Item.Properties.of(id).useBlockDescriptionPrefix());
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }

    /** A family of items that differ only by dye colour. */
    public static final class DyedItems {
        private final String name;
        private final Map<DyeColor, Item> items;

        private DyedItems(String name, Function<DyeColor, Item> factory) {
            this.name = name;
            Map<DyeColor, Item> map = new EnumMap<>(DyeColor.class);
            for (DyeColor color : DyeColor.values()) map.put(color, factory.apply(color));
            this.items = Collections.unmodifiableMap(map);
        }

        public Item pick(DyeColor color) {
            return items.get(color);
        }

        @Override
        public String toString() {
            return "minecraft:*_" + name;
        }
    }
}
