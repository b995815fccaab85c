package com.brinovan.mapamundi.map.v3;

/**
 * What a map data request or batch carries. The ordinal is the wire id, so reordering or adding
 * constants changes the wire format.
 */
public enum MapDataMode {
    /** One 16-block chunk tile per entry. */
    CHUNK_TILE,
    /** One 512-block region overview per entry. */
    REGION_OVERVIEW;

    private static final MapDataMode[] VALUES = values();

    /**
     * The inverse of ordinal(). An unknown id fails the decode of the packet that carries it.
     */
    public static MapDataMode byId(int id) {
        if (id < 0 || id >= VALUES.length) {
            throw new IllegalArgumentException("Modo de datos V3 inválido: " + id);
        }
        return VALUES[id];
    }
}
