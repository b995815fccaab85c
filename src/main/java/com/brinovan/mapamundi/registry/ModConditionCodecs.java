/*
 * Registers ModuleRecipeEnabledCondition's codec as the condition "module_recipe_enabled" in
 * NeoForge's condition codec registry under the "mapamundi" namespace. register must attach the
 * deferred register to an event bus, or the entry is never registered and MODULE_RECIPE_ENABLED
 * cannot resolve.
 */
package com.brinovan.mapamundi.registry;

import com.mojang.serialization.MapCodec;
import com.brinovan.mapamundi.data.condition.ModuleRecipeEnabledCondition;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModConditionCodecs {
	private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITION_CODECS = DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "mapamundi");

	/**
	 * Returns the codec already built on the condition class rather than making a new one.
	 */
	public static final Supplier<MapCodec<ModuleRecipeEnabledCondition>> MODULE_RECIPE_ENABLED = CONDITION_CODECS.register(
			"module_recipe_enabled",
			() -> ModuleRecipeEnabledCondition.CODEC);

	private ModConditionCodecs() {
	}

	public static void register(IEventBus eventBus) {
		CONDITION_CODECS.register(eventBus);
	}
}
