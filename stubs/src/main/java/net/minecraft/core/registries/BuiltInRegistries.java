// Stand-in for the game's BuiltInRegistries: the process-wide registries, made on first use of a key.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final Registry<Item> ITEM = byKey(Registries.ITEM);
    public static final Registry<Block> BLOCK = byKey(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = byKey(Registries.ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = byKey(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = byKey(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Fluid> FLUID = byKey(Registries.FLUID);

    private BuiltInRegistries() {
    }

    /** The registry for that key; an empty one is made the first time an unknown key is asked for. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    /** Every registry made so far, in creation order. */
    public static synchronized Map<ResourceKey<?>, Registry<?>> all() {
        return new LinkedHashMap<>(REGISTRIES);
    }
}
