/*
 * Reports per-layer statistics from V3 map copy and merge operations; the constructor stores an
 * unmodifiable copy of the layer list.
 */
package com.brinovan.mapamundi.map.v3;

import java.util.List;

public record MapStorageOperationSummary(List<MapStorageOperationSummary.MapLayerStats> layers) {
  public MapStorageOperationSummary {
    layers = List.copyOf(layers);
  }

  public record MapLayerStats(
      String safeDimensionDirectory, int layer, long exploredPixels, int tileCount) {}
}
