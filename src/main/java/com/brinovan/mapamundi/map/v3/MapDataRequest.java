package com.brinovan.mapamundi.map.v3;

/**
 * Petición de los datos de un tile indicando la revisión ya conocida.
 */
public record MapDataRequest(int x, int z, int knownRevision) {
}
