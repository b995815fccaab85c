/*
 * Sets the mod up at load time. The constructor registers condition codecs, blocks, items, menus
 * and creative tabs on the mod event bus. It then registers two config specs, one under a local
 * type and one under a synced type. On the client only, it also registers a config screen.
 */
package com.brinovan.mapamundi;

import com.mojang.logging.LogUtils;
import com.brinovan.mapamundi.client.ClientModEvents;
import com.brinovan.mapamundi.config.MapamundiGlobalConfig;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.registry.ModBlocks;
import com.brinovan.mapamundi.registry.ModConditionCodecs;
import com.brinovan.mapamundi.registry.ModCreativeTabs;
import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(MapamundiMod.MOD_ID)
public final class MapamundiMod {
    public static final String MOD_ID = "mapamundi";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MapamundiMod(IEventBus modEventBus, ModContainer modContainer, Dist dist) {
        ModConditionCodecs.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModMenus.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        // The defaults file is registered under "LOCAL" when that constant exists, otherwise under
        // "COMMON".
        modContainer.registerConfig(resolveConfigType("LOCAL", "COMMON"), MapamundiGlobalConfig.SPEC, "mapamundi-defaults.toml");
        // The server file is registered under "SYNCED", or "SERVER" if that name is missing, so
        // its values follow the synced type.
        modContainer.registerConfig(resolveConfigType("SYNCED", "SERVER"), MapamundiServerConfig.SPEC, "mapamundi-server.toml");
        // The config screen is registered only when the running distribution is the client.
        if (dist.isClient()) ClientModEvents.registerConfigScreen(modContainer);
        LOGGER.info("Cartoval Survival Map para NeoForge 26.3 ha iniciado correctamente.");
    }

    // Falls back to the older config type name when the current one does not exist.
    private static ModConfig.Type resolveConfigType(String currentName, String legacyName) {
        try {
            // valueOf throws IllegalArgumentException for an unknown constant. If the legacy name
            // is also unknown, the second valueOf throws and the mod constructor fails.
            return ModConfig.Type.valueOf(currentName);
        } catch (IllegalArgumentException ignored) {
            return ModConfig.Type.valueOf(legacyName);
        }
    }
}
