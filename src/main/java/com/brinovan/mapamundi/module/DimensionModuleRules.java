/*
 * Decides whether a world map item may be used in a given dimension. Only the Nether and the End
 * need a module; every other dimension, and a null one, is available. For those two, the module's
 * policy comes either from the server config or from the rules the client holds. The item's
 * installed modules are checked only when the policy is REQUIRED. The boolean and missing-module
 * helpers are thin views over the same three-state result.
 */
package com.brinovan.mapamundi.module;

import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.config.MapamundiServerConfig;

import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DimensionModuleRules {
	private DimensionModuleRules() {
	}

	public static MapModule requiredModule(ResourceKey<Level> dimension) {
		return dimension == null ? null : requiredModule(dimension.identifier());
	}

	public static MapModule requiredModule(Identifier dimensionId) {
		if (dimensionId == null) {
			return null;
		}
		if (dimensionId.equals(Level.NETHER.identifier())) {
			return MapModule.NETHER;
		}
		if (dimensionId.equals(Level.END.identifier())) {
			return MapModule.END;
		}
		return null;
	}

	public enum AccessState {
		AVAILABLE,
		MISSING_MODULE,
		DISABLED
	}

	public static AccessState accessServer(ItemStack mapamundi, ResourceKey<Level> dimension) {
		return accessServer(mapamundi, dimension == null ? null : dimension.identifier());
	}

	public static AccessState accessServer(ItemStack mapamundi, Identifier dimensionId) {
		return access(mapamundi, dimensionId, MapamundiServerConfig::modulePolicy);
	}

	public static AccessState accessClient(ItemStack mapamundi, Identifier dimensionId) {
		return access(mapamundi, dimensionId, ClientServerRules::modulePolicy);
	}

	/**
	 * The policy lookup is passed in so server and client callers share one decision. For example,
	 * NETHER under REQUIRED on an item without the Nether module yields MISSING_MODULE, while
	 * BUILT_IN yields AVAILABLE whatever the item holds.
	 */
	private static AccessState access(ItemStack mapamundi, Identifier dimensionId, Function<MapModule, ModulePolicy> policies) {
		MapModule module = requiredModule(dimensionId);
		if (module == null) {
			return AccessState.AVAILABLE;
		}
		ModulePolicy policy = policies.apply(module);
		return switch (policy) {
			case DISABLED -> AccessState.DISABLED;
			case BUILT_IN -> AccessState.AVAILABLE;
			case REQUIRED -> WorldMapModules.has(mapamundi, module)
					? AccessState.AVAILABLE
					: AccessState.MISSING_MODULE;
		};
	}

	public static boolean canUseServer(ItemStack mapamundi, ResourceKey<Level> dimension) {
		return accessServer(mapamundi, dimension) == AccessState.AVAILABLE;
	}

	public static boolean canUseServer(ItemStack mapamundi, Identifier dimensionId) {
		return accessServer(mapamundi, dimensionId) == AccessState.AVAILABLE;
	}

	public static boolean canUseClient(ItemStack mapamundi, Identifier dimensionId) {
		return accessClient(mapamundi, dimensionId) == AccessState.AVAILABLE;
	}

	/**
	 * The boolean flag is never read; the result is the client-side check.
	 */
	public static boolean canUse(ItemStack mapamundi, Identifier dimensionId, boolean ignoredLegacyFlag) {
		return canUseClient(mapamundi, dimensionId);
	}

	public static MapModule missingModuleServer(ItemStack mapamundi, Identifier dimensionId) {
		MapModule module = requiredModule(dimensionId);
		// Returns the module only when the dimension needs one and the item lacks it. A disabled
		// module yields null, not the module.
		return module != null && accessServer(mapamundi, dimensionId) == AccessState.MISSING_MODULE ? module : null;
	}

	public static MapModule missingModuleClient(ItemStack mapamundi, Identifier dimensionId) {
		MapModule module = requiredModule(dimensionId);
		return module != null && accessClient(mapamundi, dimensionId) == AccessState.MISSING_MODULE ? module : null;
	}

	public static MapModule missingModule(ItemStack mapamundi, Identifier dimensionId, boolean ignoredLegacyFlag) {
		return missingModuleClient(mapamundi, dimensionId);
	}

}
