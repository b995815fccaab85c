/*
 * Registers the client-side pieces the mod needs when it loads: the menu screen for the table
 * menu, two HUD layers and the key mappings. registerConfigScreen has no event annotation, so it
 * runs only when other code calls it with the mod container.
 */
package com.brinovan.mapamundi.client;

import com.brinovan.mapamundi.client.hud.LastDeathRadarOverlay;
import com.brinovan.mapamundi.client.hud.MinimapOverlay;
import com.brinovan.mapamundi.client.screen.MapamundiServerConfigScreen;
import com.brinovan.mapamundi.client.screen.MapamundiTableScreen;
import com.brinovan.mapamundi.registry.ModMenus;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@EventBusSubscriber(modid = "mapamundi", value = Dist.CLIENT)
public final class ClientModEvents {
    private static final Identifier LAST_DEATH_LAYER =
            Identifier.fromNamespaceAndPath("mapamundi", "last_death_radar");
    private static final Identifier MINIMAP_LAYER =
            Identifier.fromNamespaceAndPath("mapamundi", "minimap");

    private ClientModEvents() {
    }

    public static void registerConfigScreen(ModContainer container) {
        // The factory ignores the mod argument and builds a fresh config screen with the given
        // parent each time it is asked.
        container.registerExtensionPoint(IConfigScreenFactory.class, () -> (mod, parent) -> new MapamundiServerConfigScreen(parent));
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(
                ModMenus.MAPAMUNDI_TABLE.get(),
                (menu, inventory, title) -> new MapamundiTableScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Both layers are placed above all others. Because the minimap is registered second, it
        // sits above the last-death radar layer.
        event.registerAboveAll(LAST_DEATH_LAYER, LastDeathRadarOverlay::renderLayer);
        event.registerAboveAll(MINIMAP_LAYER, MinimapOverlay::renderLayer);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The category is registered before the two mappings that refer to it.
        event.registerCategory(ClientKeyMappings.CATEGORY);
        event.register(ClientKeyMappings.OPEN_WORLD_MAP);
        event.register(ClientKeyMappings.OPEN_MINIMAP_SETTINGS);
    }
}
