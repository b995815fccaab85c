/*
 * A policy for each module, packed two bits per module into one int so all module policies fit in
 * a single value.
 */
package com.brinovan.mapamundi.module;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public enum ModulePolicy {
	REQUIRED,
	DISABLED,
	BUILT_IN;

	private static final int BITS_PER_MODULE = 2;
	private static final int VALUE_MASK = (1 << BITS_PER_MODULE) - 1;

	public ModulePolicy next() {
		ModulePolicy[] values = values();
		return values[(this.ordinal() + 1) % values.length];
	}

	public String translationKey() {
		return "config.mapamundi.module_policy." + this.name().toLowerCase(Locale.ROOT);
	}

	public Component displayName() {
		return Component.translatable(this.translationKey());
	}

	public boolean recipeEnabled() {
		return this == REQUIRED;
	}

	public static int defaultPacked() {
		return pack(module -> ModulePolicy.REQUIRED);
	}

	public static int pack(Function<MapModule, ModulePolicy> provider) {
		int packed = 0;
		for (MapModule module : MapModule.values()) {
			ModulePolicy policy = provider.apply(module);
			if (policy == null) {
				policy = REQUIRED;
			}
			// Each module's policy ordinal is stored starting at bit module ordinal * 2. For
			// example, NETHER (ordinal 5) set to BUILT_IN (ordinal 2) contributes 2 << 10 = 2048.
			// A null policy is stored as REQUIRED.
			packed |= (policy.ordinal() & VALUE_MASK) << (module.ordinal() * BITS_PER_MODULE);
		}
		return packed;
	}

	public static ModulePolicy unpack(int packed, MapModule module) {
		if (module == null) {
			return REQUIRED;
		}
		int value = (packed >>> (module.ordinal() * BITS_PER_MODULE)) & VALUE_MASK;
		ModulePolicy[] values = values();
		// A two-bit value of 3 matches no policy and falls back to REQUIRED, as does a null
		// module.
		return value >= 0 && value < values.length ? values[value] : REQUIRED;
	}
}
