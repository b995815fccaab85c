/*
 * Immutable record pairing one cell's X and Z with its ARGB color.
 */
package com.brinovan.mapamundi.map;

public record MapCell(int cellX, int cellZ, int argbColor) {
}
