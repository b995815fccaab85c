/*
 * Holds a captured chunk tile with its key, its prior explored count and a new-tile flag; copy
 * duplicates the tile's arrays.
 */
package com.brinovan.mapamundi.map.v3;

public record CapturedMapTile(MapTileKey key, MapChunkTile tile, int previousExploredCount, boolean newTile) {

    public CapturedMapTile copy() {
        return new CapturedMapTile(this.key, this.tile.copy(), this.previousExploredCount, this.newTile);
    }
}
