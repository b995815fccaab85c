/*
 * Stores a world map item's installed modules as one int bit mask in its custom data, limited to
 * known module bits on every read and write.
 */
package com.brinovan.mapamundi.module;

import com.brinovan.mapamundi.util.ItemCustomData;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class WorldMapModules {
	private static final String TAG_MODULES = "MapamundiModules";

	private WorldMapModules() {
	}

	public static int getMask(ItemStack stack) {
		if (stack.isEmpty()) {
			return 0;
		}
		// A missing tag counts as no modules, and bits outside ALL_MASK are dropped.
		return ItemCustomData.copy(stack).getIntOr(TAG_MODULES, 0) & MapModule.ALL_MASK;
	}

	public static void setMask(ItemStack stack, int mask) {
		int sanitized = mask & MapModule.ALL_MASK;
		// An empty mask removes the tag instead of storing 0, so a cleared item carries no
		// leftover entry.
		if (sanitized == 0) {
			ItemCustomData.mutate(stack, tag -> tag.remove(TAG_MODULES));
			return;
		}
		ItemCustomData.mutate(stack, tag -> tag.putInt(TAG_MODULES, sanitized));
	}

	public static boolean has(ItemStack stack, MapModule module) {
		return module != null && (getMask(stack) & module.mask()) != 0;
	}

	public static boolean install(ItemStack stack, MapModule module) {
		if (module == null || has(stack, module)) {
			return false;
		}
		setMask(stack, getMask(stack) | module.mask());
		return true;
	}

	public static boolean clear(ItemStack stack) {
		if (getMask(stack) == 0) {
			return false;
		}
		setMask(stack, 0);
		return true;
	}

	public static Set<MapModule> getInstalled(ItemStack stack) {
		EnumSet<MapModule> result = EnumSet.noneOf(MapModule.class);
		int mask = getMask(stack);
		for (MapModule module : MapModule.values()) {
			if ((mask & module.mask()) != 0) {
				result.add(module);
			}
		}
		// Returns an unmodifiable set, so changing the result cannot alter the item.
		return Set.copyOf(result);
	}
}
