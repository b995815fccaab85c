// Stand-in for the loader's deferred item reference.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    protected DeferredItem(ResourceKey<? extends Registry<Item>> registryKey, Identifier id) {
        super(registryKey, id);
    }

    public static <T extends Item> DeferredItem<T> createItem(Identifier id) {
        return new DeferredItem<>(Registries.ITEM, id);
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }

    public ItemStack toStack(int count) {
        return new ItemStack(get(), count);
    }
}
