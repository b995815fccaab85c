/*
 * Answers whether a module is usable on a map item under server or client policies, and builds bit
 * masks of modules grouped by their server policy.
 */
package com.brinovan.mapamundi.module;

import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.config.MapamundiServerConfig;

import net.minecraft.world.item.ItemStack;

public final class ModuleAccess {
	private ModuleAccess() {
	}

	public static boolean isEnabledServer(ItemStack map, MapModule module) {
		return isEnabled(map, module, MapamundiServerConfig.modulePolicy(module));
	}

	public static boolean isEnabledClient(ItemStack map, MapModule module) {
		return isEnabled(map, module, ClientServerRules.modulePolicy(module));
	}

	/**
	 * A null module or policy is never enabled. Otherwise DISABLED and BUILT_IN ignore the item,
	 * and only REQUIRED looks at its installed modules.
	 */
	public static boolean isEnabled(ItemStack map, MapModule module, ModulePolicy policy) {
		if (module == null || policy == null) {
			return false;
		}
		return switch (policy) {
			case DISABLED -> false;
			case BUILT_IN -> true;
			case REQUIRED -> WorldMapModules.has(map, module);
		};
	}

	public static boolean hasAnyServer(ItemStack map, int moduleMask) {
		// An empty mask asks for nothing, so this method returns false for it while hasAllServer
		// returns true for the same mask.
		if (moduleMask == 0) {
			return false;
		}
		for (MapModule module : MapModule.values()) {
			// Bits outside every module's mask are ignored, because only modules whose bit is set
			// are checked.
			if ((moduleMask & module.mask()) != 0 && isEnabledServer(map, module)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasAllServer(ItemStack map, int moduleMask) {
		if (moduleMask == 0) {
			return true;
		}
		for (MapModule module : MapModule.values()) {
			if ((moduleMask & module.mask()) != 0 && !isEnabledServer(map, module)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each of these masks reads the server policy for every module and sets that module's bit when
	 * the policy matches.
	 */
	public static int builtInMaskServer() {
		int mask = 0;
		for (MapModule module : MapModule.values()) {
			if (MapamundiServerConfig.modulePolicy(module) == ModulePolicy.BUILT_IN) {
				mask |= module.mask();
			}
		}
		return mask;
	}

	public static int disabledMaskServer() {
		int mask = 0;
		for (MapModule module : MapModule.values()) {
			if (MapamundiServerConfig.modulePolicy(module) == ModulePolicy.DISABLED) {
				mask |= module.mask();
			}
		}
		return mask;
	}

	public static int requiredMaskServer() {
		int mask = 0;
		for (MapModule module : MapModule.values()) {
			if (MapamundiServerConfig.modulePolicy(module) == ModulePolicy.REQUIRED) {
				mask |= module.mask();
			}
		}
		return mask;
	}
}
