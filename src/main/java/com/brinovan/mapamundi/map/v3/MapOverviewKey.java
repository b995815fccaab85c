/*
 * Identifies one overview region by map id, dimension, layer and region coordinates.
 */
package com.brinovan.mapamundi.map.v3;

import java.util.Locale;

/**
 * Identifica un fragmento de overview.
 */
public record MapOverviewKey(long mapId, String dimensionId, int layer, int regionX, int regionZ) {

    /**
     * Builds a directory name from the dimension id; for example, minecraft:the_nether becomes
     * minecraft_the_nether.
     */
    public String safeDimensionDirectory() {
        return dimensionId.toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replaceAll("[^a-z0-9._-]", "_");
    }
}
