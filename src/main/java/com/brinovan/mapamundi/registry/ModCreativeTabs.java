/*
 * Defines the mod's single creative tab through a deferred register that register attaches to an
 * event bus. The tab takes its title from a translation key and uses the world map as its icon. It
 * lists the map, the table block item, the seven module items and the last-death radar, all taken
 * from ModItems.
 */
package com.brinovan.mapamundi.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "mapamundi");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAPAMUNDI_TAB =
            CREATIVE_MODE_TABS.register("mapamundi_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("creativetab.mapamundi.main"))
                    .icon(() -> ModItems.WORLD_MAP.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here.
                        output.accept(ModItems.WORLD_MAP.get());
                        output.accept(ModItems.MAPAMUNDI_TABLE.get());
                        output.accept(ModItems.PASSIVE_NEUTRAL_RADAR_MODULE.get());
                        output.accept(ModItems.HOSTILE_RADAR_MODULE.get());
                        output.accept(ModItems.PLAYER_RADAR_MODULE.get());
                        output.accept(ModItems.BINDING_MODULE.get());
                        output.accept(ModItems.DEATH_RADAR_MODULE.get());
                        output.accept(ModItems.NETHER_MODULE.get());
                        output.accept(ModItems.END_MODULE.get());
                        output.accept(ModItems.LAST_DEATH_RADAR.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }

    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
