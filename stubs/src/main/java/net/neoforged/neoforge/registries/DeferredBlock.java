// Stand-in for the loader's deferred block reference.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * Unlike NeoForge's DeferredBlock, this stub does not implement ItemLike.
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(ResourceKey<? extends Registry<Block>> registryKey, Identifier id) {
        super(registryKey, id);
    }
}
