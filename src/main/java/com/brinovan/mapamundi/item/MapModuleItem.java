/*
 * Item that wraps one fixed MapModule and only adds tooltip text about it. The first line's
 * translation key is built from the module's serialized name, so each module gets its own
 * description, followed by a shared second line.
 */
package com.brinovan.mapamundi.item;

import com.brinovan.mapamundi.module.MapModule;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Item form of a map module. */
public final class MapModuleItem extends Item {
    /**
     * Set once in the constructor; getModule exposes it.
     */
    private final MapModule module;

    public MapModuleItem(MapModule module, Properties properties) {
        super(properties);
        this.module = module;
    }

    public MapModule getModule() {
        return module;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        // The key depends on module.serializedName(), so every module needs a matching translation
        // entry.
        lines.accept(Component.translatable("tooltip.mapamundi.module." + module.serializedName())
                .withStyle(s -> s.withColor(0xAAAAAA)));
        lines.accept(Component.translatable("tooltip.mapamundi.module.table")
                .withStyle(s -> s.withColor(0x555555)));
    }
}
