package com.brinovan.mapamundi.map.v3;

/**
 * Datos comprimidos de un tile junto con su posición y revisión.
 */
public record MapDataTransfer(int x, int z, int revision, byte[] compressedData) {

    /** Estimación del tamaño del payload en red. */
    public int estimatedNetworkBytes() {
        // A fixed overhead of 20 bytes plus the compressed data. This is an estimate, not the
        // encoded size.
        return 20 + compressedData.length;
    }
}
