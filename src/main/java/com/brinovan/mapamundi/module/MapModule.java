/*
 * Lists the installable map modules. Each has a lowercase serialized name, used for the codec and
 * translation keys, and a distinct single bit used in packed item masks.
 */
package com.brinovan.mapamundi.module;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

public enum MapModule {
	PASSIVE_NEUTRAL_RADAR("passive_neutral_radar", 1 << 0),
	HOSTILE_RADAR("hostile_radar", 1 << 1),
	PLAYER_RADAR("player_radar", 1 << 2),
	BINDING("binding", 1 << 3),
	DEATH_RADAR("death_radar", 1 << 4),
	NETHER("nether", 1 << 5),
	END("end", 1 << 6);

	/**
	 * Decoding goes through byName, so unknown names produce a DataResult error instead of null.
	 * Encoding writes the serialized name.
	 */
	public static final Codec<MapModule> CODEC = Codec.STRING.comapFlatMap(value -> {
		MapModule module = byName(value);
		return module == null
				? DataResult.error(() -> "Módulo de Mapamundi desconocido: " + value)
				: DataResult.success(module);
	}, MapModule::serializedName);
	public static final int ALL_MASK = PASSIVE_NEUTRAL_RADAR.mask
			| HOSTILE_RADAR.mask
			| PLAYER_RADAR.mask
			| BINDING.mask
			| DEATH_RADAR.mask
			| NETHER.mask
			| END.mask;

	private final String serializedName;
	private final int mask;

	MapModule(String serializedName, int mask) {
		this.serializedName = serializedName;
		this.mask = mask;
	}

	public String serializedName() {
		return this.serializedName;
	}

	public int mask() {
		return this.mask;
	}

	public String itemTranslationKey() {
		return "item.mapamundi.module_" + this.serializedName;
	}

	public String shortTranslationKey() {
		return "screen.mapamundi.table.module." + this.serializedName;
	}

	/**
	 * Matching ignores case because input is lowercased with the root locale before comparing, so
	 * "NETHER" resolves to NETHER. Unknown or null names give null.
	 */
	public static MapModule byName(String value) {
		if (value == null) {
			return null;
		}
		String normalized = value.toLowerCase(Locale.ROOT);
		for (MapModule module : values()) {
			if (module.serializedName.equals(normalized)) {
				return module;
			}
		}
		return null;
	}
}
