/*
 * Fixed set of waypoint icons. Each has a string id used in saved data, a translation key for its
 * display name and a texture under the mod's waypoint GUI folder. Lookups by string id or by
 * ordinal index fall back to DEFAULT for unknown input.
 */
package com.brinovan.mapamundi.waypoint;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public enum WaypointIcon {
    DEFAULT("default", "waypoint.mapamundi.icon.default", "default_icon.png"),
    CAVE("cave", "waypoint.mapamundi.icon.cave", "cueva_icon.png"),
    DUNGEON("dungeon", "waypoint.mapamundi.icon.dungeon", "dungeon_icon.png"),
    HOUSE("house", "waypoint.mapamundi.icon.house", "casa_icon.png"),
    LAST_DEATH("last_death", "waypoint.mapamundi.icon.last_death", "last_death_icon.png");

    private final String id;
    private final String translationKey;
    private final Identifier texture;

    WaypointIcon(String id, String translationKey, String textureFile) {
        this.id = id;
        this.translationKey = translationKey;
        this.texture = Objects.requireNonNull(
                Identifier.fromNamespaceAndPath("mapamundi", "textures/gui/waypoints/" + textureFile),
                "Ruta de textura de Waypoint inválida: " + textureFile
        );
    }

    public String getId() {
        return id;
    }

    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    public Identifier getTexture() {
        return texture;
    }

    /**
     * Linear search; a null or unknown id returns DEFAULT, which is how MapWaypoint.load handles a
     * missing icon field.
     */
    public static WaypointIcon byId(String id) {
        for (WaypointIcon icon : values()) {
            if (icon.id.equals(id)) {
                return icon;
            }
        }
        return DEFAULT;
    }

    /**
     * Indexes declaration order, so reordering the constants changes what each network index
     * means. For example, 4 gives LAST_DEATH, while 5 or -1 give DEFAULT.
     */
    public static WaypointIcon byNetworkId(int networkId) {
        WaypointIcon[] values = values();
        if (networkId < 0 || networkId >= values.length) {
            return DEFAULT;
        }
        return values[networkId];
    }
}
