/*
 * Identifies one map chunk tile by map, dimension, layer and chunk coordinates, and derives its
 * region, its slot inside that region and a filesystem-safe name for the dimension.
 */
package com.brinovan.mapamundi.map.v3;

import java.util.Locale;

public record MapTileKey(long mapId, String dimensionId, int layer, int chunkX, int chunkZ) {
	public int regionX() {
		return Math.floorDiv(this.chunkX, MapRegionOverview.REGION_CHUNKS);
	}

	public int regionZ() {
		return Math.floorDiv(this.chunkZ, MapRegionOverview.REGION_CHUNKS);
	}

	public int localChunkX() {
		return Math.floorMod(this.chunkX, MapRegionOverview.REGION_CHUNKS);
	}

	public int localChunkZ() {
		return Math.floorMod(this.chunkZ, MapRegionOverview.REGION_CHUNKS);
	}

	/**
	 * The slot within the region is counted row by row. floorMod keeps it in range for negative
	 * chunks, so chunkX -1 maps to local column REGION_CHUNKS - 1.
	 */
	public int regionEntryIndex() {
		return this.localChunkZ() * MapRegionOverview.REGION_CHUNKS + this.localChunkX();
	}

	public MapOverviewKey overviewKey() {
		return new MapOverviewKey(this.mapId, this.dimensionId, this.layer, this.regionX(), this.regionZ());
	}

	public String safeDimensionDirectory() {
		String normalized = this.dimensionId.toLowerCase(Locale.ROOT).replace(':', '_');
		return normalized.replaceAll("[^a-z0-9._-]", "_");
	}
}
