/*
 * Declares the mod's block registry in the "mapamundi" namespace with a single entry, the mapping
 * table, and attaches that registry to the mod event bus so the entry is registered during
 * loading.
 */
package com.brinovan.mapamundi.registry;

import com.brinovan.mapamundi.block.MapamundiTableBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mapamundi");

    /**
     * The constructor reference builds a MapamundiTableBlock from the default block properties,
     * which the lambda adjusts with the wood map colour and a strength of 2.5.
     */
    public static final DeferredBlock<Block> MAPAMUNDI_TABLE = BLOCKS.registerBlock(
            "mapamundi_table",
            MapamundiTableBlock::new,
            properties -> properties.mapColor(MapColor.WOOD).strength(2.5F));

    private ModBlocks() {
    }

    /**
     * Called before ModItems.register, since the table's item is built from this block.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
