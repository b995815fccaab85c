/*
 * Decides at data-load time whether a recipe that carries this condition is kept, based on the
 * server config's policy for one module. The module is read from the "module" JSON field through
 * MapModule's codec, and codec() returns that same codec so the condition can be written back out.
 */
package com.brinovan.mapamundi.data.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

import net.neoforged.neoforge.common.conditions.ICondition;

public record ModuleRecipeEnabledCondition(MapModule module) implements ICondition {
    public static final MapCodec<ModuleRecipeEnabledCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(MapModule.CODEC.fieldOf("module").forGetter(ModuleRecipeEnabledCondition::module))
                    .apply(instance, ModuleRecipeEnabledCondition::new));

    @Override
    public boolean test(IContext context) {
        // Only REQUIRED passes, so every other ModulePolicy value makes the recipe fail to load.
        return MapamundiServerConfig.modulePolicyForDataLoad(module) == ModulePolicy.REQUIRED;
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
