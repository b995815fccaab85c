// Stand-in for the game's DataComponents: the item-stack component types the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

/**
 * Only two component types exist here, while the game defines many more.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            register("custom_data", CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", Component.CODEC);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(name), codec);
        Registry<DataComponentType<?>> registry = BuiltInRegistries.byKey(Registries.DATA_COMPONENT_TYPE);
        registry.register(type.id(), type);
        return type;
    }
}
