/*
 * Keeps running totals of explored pixels and tile counts for each combination of map id,
 * dimension and layer. Each total also carries a flag recording whether legacy data for that key
 * has been migrated. Captured tiles update the totals step by step, an import can replace a map's
 * totals all at once, and the read methods return snapshots that default to zero. Every mutation
 * calls setDirty so the game persists it, and the codec converts the table to and from a list of
 * compound tags.
 */
package com.brinovan.mapamundi.map.v3;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class MapamundiV3StatsSavedData extends SavedData {
	private static final String DATA_NAME = "mapamundi_v3_stats";
	private static final Codec<MapamundiV3StatsSavedData> CODEC = CompoundTag.CODEC.xmap(
			MapamundiV3StatsSavedData::loadTag,
			MapamundiV3StatsSavedData::saveTag
	);
	public static final SavedDataType<MapamundiV3StatsSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("mapamundi", DATA_NAME),
			MapamundiV3StatsSavedData::new,
			CODEC
	);

	private static final String TAG_ENTRIES = "Entries";
	private static final String TAG_MAP_ID = "MapId";
	private static final String TAG_DIMENSION = "Dimension";
	private static final String TAG_LAYER = "Layer";
	private static final String TAG_PIXELS = "Pixels";
	private static final String TAG_TILES = "Tiles";
	private static final String TAG_LEGACY_MIGRATED = "LegacyMigrated";

	private final Map<StatsKey, Stats> stats = new HashMap<>();

	/**
	 * The data is fetched from the server's data storage rather than the level's, so all levels
	 * share one instance.
	 */
	public static MapamundiV3StatsSavedData get(ServerLevel level) {
		return level.getServer().getDataStorage().computeIfAbsent(TYPE);
	}

	public void recordCapturedTile(CapturedMapTile captured) {
		MapTileKey tileKey = captured.key();
		StatsKey key = new StatsKey(tileKey.mapId(), tileKey.dimensionId(), tileKey.layer());
		Stats value = this.stats.computeIfAbsent(key, ignored -> new Stats());
		int newExplored = captured.tile().getExploredCount();
		// The tile reports its new explored count and the capture carries the old one, so only the
		// difference is added: a previous count of 40 and a new count of 55 add 15. The long cast
		// keeps the subtraction from overflowing an int. The clamp stops a shrinking tile from
		// pushing the total below zero.
		long delta = (long) newExplored - captured.previousExploredCount();
		value.exploredPixels = Math.max(0L, value.exploredPixels + delta);
		// A tile is counted once, only when the capture reports that it was newly created.
		if (captured.newTile()) {
			value.tileCount++;
		}
		this.setDirty();
	}

	public boolean isLegacyMigrationComplete(long mapId, String dimensionId, int layer) {
		Stats value = this.stats.get(new StatsKey(mapId, dimensionId, layer));
		return value != null && value.legacyMigrationComplete;
	}

	public void markLegacyMigrationComplete(long mapId, String dimensionId, int layer) {
		Stats value = this.stats.computeIfAbsent(new StatsKey(mapId, dimensionId, layer), ignored -> new Stats());
		// The data is marked dirty only on the first change to true, so repeated calls cause no
		// extra save.
		if (!value.legacyMigrationComplete) {
			value.legacyMigrationComplete = true;
			this.setDirty();
		}
	}

	/**
	 * Adds up tile counts over every dimension and layer of one map into a long. A map with no
	 * entries yields 0.
	 */
	public long getTotalTileCount(long mapId) {
		long total = 0L;
		for (Map.Entry<StatsKey, Stats> entry : this.stats.entrySet()) {
			if (entry.getKey().mapId() != mapId) {
				continue;
			}
			total += Math.max(0, entry.getValue().tileCount);
		}
		return total;
	}

	public StatsSnapshot getStats(long mapId, String dimensionId, int layer) {
		Stats value = this.stats.get(new StatsKey(mapId, dimensionId, layer));
		if (value == null) {
			return new StatsSnapshot(0L, 0);
		}
		return new StatsSnapshot(value.exploredPixels, value.tileCount);
	}

	public void replaceMapStats(long mapId, Collection<ImportedStats> imported) {
		// All existing entries for the map are removed first, so dimensions missing from the
		// import end up with no stats. A null collection just clears them. If the import holds the
		// same dimension and layer twice, the later one overwrites the earlier.
		this.stats.entrySet().removeIf(entry -> entry.getKey().mapId() == mapId);
		if (imported != null) {
			for (ImportedStats value : imported) {
				Stats target = new Stats();
				target.exploredPixels = Math.max(0L, value.exploredPixels());
				target.tileCount = Math.max(0, value.tileCount());
				// Imported totals count as already migrated, so legacy migration reports complete
				// for these keys.
				target.legacyMigrationComplete = true;
				this.stats.put(new StatsKey(mapId, value.dimensionId(), value.layer()), target);
			}
		}
		this.setDirty();
	}

	private CompoundTag saveTag() {
		CompoundTag tag = new CompoundTag();
		ListTag entries = new ListTag();
		for (Map.Entry<StatsKey, Stats> entry : this.stats.entrySet()) {
			CompoundTag item = new CompoundTag();
			StatsKey key = entry.getKey();
			Stats value = entry.getValue();
			item.putLong(TAG_MAP_ID, key.mapId());
			item.putString(TAG_DIMENSION, key.dimensionId());
			item.putInt(TAG_LAYER, key.layer());
			item.putLong(TAG_PIXELS, value.exploredPixels);
			item.putInt(TAG_TILES, value.tileCount);
			item.putBoolean(TAG_LEGACY_MIGRATED, value.legacyMigrationComplete);
			entries.add(item);
		}
		tag.put(TAG_ENTRIES, entries);
		return tag;
	}

	private static MapamundiV3StatsSavedData loadTag(CompoundTag tag) {
		MapamundiV3StatsSavedData data = new MapamundiV3StatsSavedData();
		ListTag entries = tag.getListOrEmpty(TAG_ENTRIES);
		for (int index = 0; index < entries.size(); index++) {
			CompoundTag item = entries.getCompoundOrEmpty(index);
			Stats value = new Stats();
			// Missing fields read as zero, empty or false, and negative counts are clamped,
			// matching the rules the recording methods keep.
			value.exploredPixels = Math.max(0L, item.getLongOr(TAG_PIXELS, 0L));
			value.tileCount = Math.max(0, item.getIntOr(TAG_TILES, 0));
			value.legacyMigrationComplete = item.getBooleanOr(TAG_LEGACY_MIGRATED, false);
			data.stats.put(new StatsKey(item.getLongOr(TAG_MAP_ID, 0L), item.getStringOr(TAG_DIMENSION, ""), item.getIntOr(TAG_LAYER, 0)), value);
		}
		return data;
	}

	private record StatsKey(long mapId, String dimensionId, int layer) {
	}

	public record StatsSnapshot(long exploredPixels, int tileCount) {
	}

	public record ImportedStats(String dimensionId, int layer, long exploredPixels, int tileCount) {
	}

	private static final class Stats {
		private long exploredPixels;
		private int tileCount;
		private boolean legacyMigrationComplete;
	}
}
