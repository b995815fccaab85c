/*
 * Declares the mod's key category and two key mappings, each with a translation key and a default
 * key code. ClientModEvents registers them, and ClientForgeEvents polls their clicks every tick.
 */
package com.brinovan.mapamundi.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class ClientKeyMappings {
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("mapamundi", "main"));

    public static final KeyMapping OPEN_WORLD_MAP = new KeyMapping(
            "key.mapamundi.open_world_map",
            16,
            CATEGORY);

    public static final KeyMapping OPEN_MINIMAP_SETTINGS = new KeyMapping(
            "key.mapamundi.open_minimap_settings",
            14,
            CATEGORY);

    private ClientKeyMappings() {
    }
}
