package com.brinovan.mapamundi.map.v3;

import com.brinovan.mapamundi.map.MapTerrainSampler;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Calcula la capa del mapa según la dimensión y la altura.
 *
 * En el Nether cada capa abarca 16 bloques de Y, limitados al rango 0..89. Las demás
 * dimensiones usan siempre la capa cero.
 */
public final class MapLayers {

    public static final int NETHER_LAYER_HEIGHT = 16;
    /**
     * floorDiv(89, 16) = 5, so the layers are 0..5. The top layer spans only Y 80..89.
     */
    public static final int NETHER_MAX_LAYER = Math.floorDiv(MapTerrainSampler.NETHER_MAX_CAPTURE_Y, NETHER_LAYER_HEIGHT);

    private MapLayers() {
    }

    public static int forServerPlayer(ServerLevel level, int blockY) {
        if (!level.dimension().equals(Level.NETHER)) {
            return 0;
        }

        return netherLayer(blockY);
    }

    /**
     * These three checks compare the same dimension in different forms and must stay in agreement.
     */
    public static int forClient(Identifier dimensionId, int blockY) {
        if (!Level.NETHER.identifier().equals(dimensionId)) {
            return 0;
        }

        return netherLayer(blockY);
    }

    public static int forDimensionId(String dimensionId, int blockY) {
        if (!Level.NETHER.identifier().toString().equals(dimensionId)) {
            return 0;
        }

        return netherLayer(blockY);
    }

    /**
     * En el Nether solo se captura hasta Y=89.
     */
    public static boolean canCapture(ServerLevel level, int blockY) {
        return !level.dimension().equals(Level.NETHER) || blockY <= MapTerrainSampler.NETHER_MAX_CAPTURE_Y;
    }

    private static int netherLayer(int blockY) {
        // Y below 0 maps to layer 0, and Y above 89 maps to layer 5. For example, Y 40 is layer 2.
        int cappedY = Math.max(0, Math.min(MapTerrainSampler.NETHER_MAX_CAPTURE_Y, blockY));
        return Math.min(NETHER_MAX_LAYER, Math.floorDiv(cappedY, NETHER_LAYER_HEIGHT));
    }
}
