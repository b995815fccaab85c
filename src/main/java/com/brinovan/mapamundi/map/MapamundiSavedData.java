/*
 * Keeps every world map by numeric ID in one server-wide SavedData object, which is written as a
 * single compound tag through a codec. IDs come from findNextAvailableId, which starts at the
 * nextMapId hint and skips taken IDs. Creating a map and ensuring it exists both advance that
 * hint, so an ID is not handed out twice. Each mutating method calls setDirty only when it changes
 * something, except refundExplorationChunk, which always does. Exploration-chunk bookkeeping is
 * delegated to the WorldMapData for the given ID, and unknown IDs get neutral results.
 */
package com.brinovan.mapamundi.map;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class MapamundiSavedData extends SavedData {
    public static final String DATA_FILE_NAME = "mapamundi_world_maps";

    /**
     * Converts between the stored compound tag and this object through loadTag and saveTag.
     */
    private static final Codec<MapamundiSavedData> CODEC = CompoundTag.CODEC.xmap(
            MapamundiSavedData::loadTag,
            MapamundiSavedData::saveTag
    );

    /**
     * Registers the storage identifier, a factory for fresh empty data when nothing is stored, and
     * the codec.
     */
    public static final SavedDataType<MapamundiSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mapamundi", DATA_FILE_NAME),
            MapamundiSavedData::new,
            CODEC
    );

    private static final int CURRENT_SCHEMA_VERSION = 3;
    private static final String TAG_SCHEMA_VERSION = "SchemaVersion";
    private static final String TAG_NEXT_MAP_ID = "NextMapId";
    private static final String TAG_MAPS = "Maps";

    private final Map<Long, WorldMapData> maps = new LinkedHashMap<>();
    private long nextMapId = 1L;

    /**
     * Reads from the server's data storage rather than the level's own, so every dimension shares
     * one instance.
     */
    public static MapamundiSavedData get(ServerLevel currentLevel) {
        return currentLevel.getServer().getDataStorage().computeIfAbsent(TYPE);
    }

    public long createMap(UUID creator, long gameTime, ResourceKey<Level> dimension) {
        long mapId = findNextAvailableId();
        WorldMapData mapData = new WorldMapData(mapId, creator, gameTime);
        mapData.ensureDimension(dimension, gameTime);
        maps.put(mapId, mapData);
        nextMapId = mapId + 1L;
        setDirty();
        return mapId;
    }

    /**
     * Sources are merged in argument order, and a null varargs array copies nothing. The current
     * dimension is ensured after the copies.
     */
    public long createDerivedMap(UUID creator, long gameTime, ResourceKey<Level> currentDimension, long... sourceMapIds) {
        long mapId = findNextAvailableId();
        WorldMapData result = new WorldMapData(mapId, creator, gameTime);

        if (sourceMapIds != null) {
            for (long sourceMapId : sourceMapIds) {
                WorldMapData source = maps.get(sourceMapId);
                result.copyKnownDimensionsFrom(source);
            }
        }

        result.ensureDimension(currentDimension, gameTime);
        maps.put(mapId, result);
        nextMapId = mapId + 1L;
        setDirty();
        return mapId;
    }

    /**
     * Adopts an ID allocated elsewhere. Example: mapId 10 while nextMapId is 4 moves nextMapId to
     * 11, so createMap won't reuse 10.
     */
    public WorldMapData ensureMapExists(long mapId, UUID creator, long gameTime, ResourceKey<Level> dimension) {
        WorldMapData mapData = maps.get(mapId);
        boolean changed = false;

        if (mapData == null) {
            mapData = new WorldMapData(mapId, creator, gameTime);
            maps.put(mapId, mapData);
            changed = true;
        }

        if (mapData.ensureDimension(dimension, gameTime)) {
            changed = true;
        }

        if (mapId >= nextMapId) {
            nextMapId = mapId + 1L;
            changed = true;
        }

        if (changed) {
            setDirty();
        }

        return mapData;
    }

    public WorldMapData getMap(long mapId) {
        return maps.get(mapId);
    }

    public long getRemainingExplorationChunks(long mapId) {
        WorldMapData mapData = maps.get(mapId);
        return mapData == null ? 0L : mapData.getRemainingExplorationChunks();
    }

    /**
     * An unknown map is denied. The data is marked dirty only when a chunk was actually consumed.
     */
    public WorldMapData.ExplorationConsumeResult tryConsumeExplorationChunk(long mapId) {
        WorldMapData mapData = maps.get(mapId);
        if (mapData == null) {
            return WorldMapData.ExplorationConsumeResult.DENIED;
        }

        WorldMapData.ExplorationConsumeResult result = mapData.tryConsumeExplorationChunk();
        if (result.consumed()) {
            setDirty();
        }
        return result;
    }

    public boolean markOutOfPaperWarningIfArmed(long mapId) {
        WorldMapData mapData = maps.get(mapId);
        if (mapData != null && mapData.markOutOfPaperWarningIfArmed()) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Unknown maps and non-positive amounts change nothing. Unknown maps report 0, and the data is
     * marked dirty only if the count moved.
     */
    public long addExplorationChunks(long mapId, long chunks) {
        WorldMapData mapData = maps.get(mapId);
        if (mapData == null || chunks <= 0L) {
            return mapData == null ? 0L : mapData.getRemainingExplorationChunks();
        }

        long before = mapData.getRemainingExplorationChunks();
        long after = mapData.addExplorationChunks(chunks);
        if (after != before) {
            setDirty();
        }
        return after;
    }

    public void refundExplorationChunk(long mapId) {
        WorldMapData mapData = maps.get(mapId);
        if (mapData == null) {
            return;
        }

        mapData.refundExplorationChunk();
        setDirty();
    }

    public boolean containsMap(long mapId) {
        return maps.containsKey(mapId);
    }

    public int getMapCount() {
        return maps.size();
    }

    public Collection<WorldMapData> getMaps() {
        return Collections.unmodifiableCollection(maps.values());
    }

    /**
     * Starts at least at 1, so ID 0 and negative IDs are never allocated. Example: nextMapId 3
     * with maps 3 and 4 taken returns 5.
     */
    private long findNextAvailableId() {
        long candidate = Math.max(1L, nextMapId);
        while (maps.containsKey(candidate)) {
            candidate++;
        }
        return candidate;
    }

    /**
     * Writes maps in insertion order, because the backing map is a LinkedHashMap.
     */
    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
        tag.putLong(TAG_NEXT_MAP_ID, nextMapId);

        ListTag mapList = new ListTag();
        for (WorldMapData mapData : maps.values()) {
            mapList.add(mapData.save());
        }

        tag.put(TAG_MAPS, mapList);
        return tag;
    }

    private static MapamundiSavedData loadTag(CompoundTag tag) {
        MapamundiSavedData savedData = new MapamundiSavedData();

        // A missing NextMapId means 1. A tag that is present but unreadable as a long falls back
        // to 0, and the final max then corrects it.
        long storedNextMapId = tag.get(TAG_NEXT_MAP_ID) != null
                ? tag.getLongOr(TAG_NEXT_MAP_ID, 0L)
                : 1L;
        long highestMapId = 0L;

        ListTag mapList = tag.getListOrEmpty(TAG_MAPS);
        for (int index = 0; index < mapList.size(); index++) {
            WorldMapData mapData = WorldMapData.load(mapList.getCompoundOrEmpty(index));
            // Entries whose ID is not positive are dropped, matching the allocator's rule that IDs
            // start at 1.
            if (mapData.getMapId() > 0L) {
                savedData.maps.put(mapData.getMapId(), mapData);
                highestMapId = Math.max(highestMapId, mapData.getMapId());
            }
        }

        // Keeps the next ID above every loaded map even if the stored value is stale. Example:
        // stored 2 and highest loaded ID 7 give 8.
        savedData.nextMapId = Math.max(1L, Math.max(storedNextMapId, highestMapId + 1L));
        return savedData;
    }
}
