/*
 * Registers the menu type for the mapamundi table in the "mapamundi" menu registry. register must
 * attach it to an event bus before MAPAMUNDI_TABLE can resolve.
 */
package com.brinovan.mapamundi.registry;

import com.brinovan.mapamundi.menu.MapamundiTableMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "mapamundi");

    public static final DeferredHolder<MenuType<?>, MenuType<MapamundiTableMenu>> MAPAMUNDI_TABLE =
            MENUS.register("mapamundi_table", () -> IMenuTypeExtension.create(MapamundiTableMenu::new));

    private ModMenus() {
    }

    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
