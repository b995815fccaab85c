/*
 * Rewrites the defaultconfigs template whenever the global config is loaded or reloaded, so the
 * template follows edits to the global file. Both handlers compare the event's spec to
 * MapamundiGlobalConfig.SPEC by identity and ignore events for any other config.
 */
package com.brinovan.mapamundi.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

/** Regenera la plantilla global cuando se carga o recarga la configuración global. */
@EventBusSubscriber(modid = "mapamundi")
public final class MapamundiConfigEvents {
    private MapamundiConfigEvents(){}

    @SubscribeEvent
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == MapamundiGlobalConfig.SPEC) DefaultServerConfigWriter.writeTemplate();
    }

    @SubscribeEvent
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == MapamundiGlobalConfig.SPEC) DefaultServerConfigWriter.writeTemplate();
    }
}
