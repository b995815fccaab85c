/*
 * Declares the server-side settings for exploration fuel, per-module policies and temporary pings,
 * and exposes them through static getters that fold two older boolean keys into the newer values.
 * Reads go through fuelMode and modulePolicy, which every derived check (fuel item, fuel stack,
 * mapped or packed policies) calls, so the override rules live in one place. Writes all end in the
 * six-argument updateAndSave, which resets the older keys to neutral values, stores the new ones
 * and saves the spec. The nested enum lists the fuel modes and cycles through them.
 */
package com.brinovan.mapamundi.config;

import com.brinovan.mapamundi.item.MapModuleItem;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class MapamundiServerConfig {
    public static final ModConfigSpec SPEC;

    /**
     * When true and the fuel mode is UNLIMITED, fuelMode reports PAPER instead; updateAndSave
     * always writes it back to false.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_REQUIRE_PAPER_FOR_EXPLORATION;
    private static final ModConfigSpec.EnumValue<ExplorationFuelMode> EXPLORATION_FUEL_MODE;
    private static final ModConfigSpec.ConfigValue<String> CUSTOM_FUEL_ITEM_ID;
    /**
     * When false, a REQUIRED policy for NETHER or END is read as BUILT_IN; updateAndSave always
     * writes true, so stored policies are then read unchanged.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_REQUIRE_DIMENSION_MODULES;
    /**
     * Filled in the static block with one entry per MapModule constant, so get(module) returns a
     * value for any non-null module.
     */
    private static final EnumMap<MapModule, ModConfigSpec.EnumValue<ModulePolicy>> MODULE_POLICIES = new EnumMap<>(MapModule.class);
    private static final ModConfigSpec.BooleanValue TEMPORARY_PINGS_ENABLED;
    private static final ModConfigSpec.IntValue TEMPORARY_PING_RANGE_CHUNKS;
    private static final ModConfigSpec.BooleanValue TEMPORARY_PINGS_TEAM_ONLY;

    /**
     * Number of chunks one fuel item adds, matching the 32 stated in the exploration_fuel_mode
     * comment.
     */
    public static final long CHUNKS_PER_FUEL_ITEM = 32L;
    /**
     * Upper bound both for the config range check and for the clamp in updateAndSave.
     */
    public static final int MAX_TEMPORARY_PING_RANGE_CHUNKS = 12;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        LEGACY_REQUIRE_PAPER_FOR_EXPLORATION = builder
                .comment(
                        "Compatibilidad con la configuración de Fix 7.",
                        "No la edites manualmente; exploration_fuel_mode la sustituye."
                )
                .define("require_paper_for_exploration", false);

        EXPLORATION_FUEL_MODE = builder
                .comment(
                        "Controla si el Mapamundi necesita un objeto para registrar chunks nuevos.",
                        "UNLIMITED: sin límite.",
                        "PAPER: utiliza papel.",
                        "MAPS: utiliza mapas en blanco.",
                        "CUSTOM: utiliza el ID configurado en custom_fuel_item_id.",
                        "Cada unidad añade 32 chunks de exploración."
                )
                .translation("config.mapamundi.exploration_fuel_mode")
                .defineEnum("exploration_fuel_mode", ExplorationFuelMode.UNLIMITED);

        // The validator checks only that the string parses as an identifier, not that an item is
        // registered; an unknown id resolves to AIR later.
        CUSTOM_FUEL_ITEM_ID = builder
                .comment(
                        "ID del objeto usado cuando exploration_fuel_mode es CUSTOM.",
                        "Ejemplos: minecraft:stone, minecraft:emerald o modid:item."
                )
                .translation("config.mapamundi.custom_fuel_item_id")
                .define("custom_fuel_item_id", "minecraft:stone", value ->
                        value instanceof String string && isValidItemIdSyntax(string));

        LEGACY_REQUIRE_DIMENSION_MODULES = builder
                .comment(
                        "Compatibilidad con la regla antigua de Nether y End.",
                        "Configurar Todo utiliza la sección [modules]."
                )
                .define("require_dimension_modules", true);

        // Module policies sit under a modules section, one key per serializedName, each defaulting
        // to REQUIRED; pop returns to the top level before the ping keys.
        builder.push("modules");
        for (MapModule module : MapModule.values()) {
            MODULE_POLICIES.put(module, builder
                    .comment(
                            "Política para " + module.serializedName() + ".",
                            "REQUIRED: necesita el módulo físico.",
                            "DISABLED: función y receta deshabilitadas.",
                            "BUILT_IN: función activa sin instalar el módulo."
                    )
                    .translation("config.mapamundi.module_policy." + module.serializedName())
                    .defineEnum(module.serializedName(), ModulePolicy.REQUIRED));
        }
        builder.pop();

        TEMPORARY_PINGS_ENABLED = builder
                .comment(
                        "Activa las marcas temporales creadas con el botón central del ratón.",
                        "Cada jugador puede tener una marca activa durante cinco segundos."
                )
                .translation("config.mapamundi.temporary_pings_enabled")
                .define("temporary_pings_enabled", true);

        TEMPORARY_PING_RANGE_CHUNKS = builder
                .comment(
                        "Distancia máxima a la que otros jugadores reciben una marca temporal.",
                        "Se mide horizontalmente desde el jugador que creó la marca."
                )
                .translation("config.mapamundi.temporary_ping_range_chunks")
                .defineInRange("temporary_ping_range_chunks", 12, 1, MAX_TEMPORARY_PING_RANGE_CHUNKS);

        TEMPORARY_PINGS_TEAM_ONLY = builder
                .comment(
                        "Si está activo, solo los miembros del mismo equipo vanilla reciben las marcas.",
                        "El creador siempre ve su propia marca."
                )
                .translation("config.mapamundi.temporary_pings_team_only")
                .define("temporary_pings_team_only", true);

        // SPEC is built last so it holds every value defined above.
        SPEC = builder.build();
    }

    private MapamundiServerConfig() {
    }

    /**
     * Example: exploration_fuel_mode UNLIMITED with require_paper_for_exploration true returns
     * PAPER; any other configured mode is returned as is, whatever the older flag says.
     */
    public static ExplorationFuelMode fuelMode() {
        ExplorationFuelMode configured = EXPLORATION_FUEL_MODE.get();
        if (configured == ExplorationFuelMode.UNLIMITED
                && LEGACY_REQUIRE_PAPER_FOR_EXPLORATION.get()) {
            return ExplorationFuelMode.PAPER;
        }
        return configured;
    }

    public static boolean isExplorationLimited() {
        return fuelMode() != ExplorationFuelMode.UNLIMITED;
    }

    /**
     * Despite its name, true for any limited mode, including MAPS and CUSTOM.
     */
    public static boolean requiresPaperForExploration() {
        return isExplorationLimited();
    }

    public static String customFuelItemId() {
        return CUSTOM_FUEL_ITEM_ID.get();
    }

    /**
     * A null module yields DISABLED. Example: NETHER configured REQUIRED with
     * require_dimension_modules false returns BUILT_IN; a configured BUILT_IN or DISABLED is never
     * changed.
     */
    public static ModulePolicy modulePolicy(MapModule module) {
        if (module == null) {
            return ModulePolicy.DISABLED;
        }
        ModulePolicy configured = MODULE_POLICIES.get(module).get();
        if ((module == MapModule.NETHER || module == MapModule.END)
                && configured == ModulePolicy.REQUIRED
                && !LEGACY_REQUIRE_DIMENSION_MODULES.get()) {
            return ModulePolicy.BUILT_IN;
        }
        return configured;
    }

    /**
     * Falls back in two steps when reading a value throws a RuntimeException: first to
     * MapamundiGlobalConfig.modulePolicy, then to REQUIRED if that throws too.
     */
    public static ModulePolicy modulePolicyForDataLoad(MapModule module) {
        try {
            return modulePolicy(module);
        } catch (RuntimeException serverConfigUnavailable) {
            try {
                return MapamundiGlobalConfig.modulePolicy(module);
            } catch (RuntimeException globalConfigUnavailable) {
                return ModulePolicy.REQUIRED;
            }
        }
    }

    /**
     * Returns an unmodifiable snapshot of the effective policies, with the NETHER and END override
     * already applied.
     */
    public static Map<MapModule, ModulePolicy> modulePolicies() {
        EnumMap<MapModule, ModulePolicy> result = new EnumMap<>(MapModule.class);
        for (MapModule module : MapModule.values()) {
            result.put(module, modulePolicy(module));
        }
        return Map.copyOf(result);
    }

    /**
     * Packs the effective policy of each module through ModulePolicy.pack, so the override rules
     * apply to the packed value too.
     */
    public static int packedModulePolicies() {
        return ModulePolicy.pack(MapamundiServerConfig::modulePolicy);
    }

    /**
     * True only when both NETHER and END resolve to REQUIRED; either one being anything else gives
     * false.
     */
    public static boolean requiresDimensionModules() {
        return modulePolicy(MapModule.NETHER) == ModulePolicy.REQUIRED
                && modulePolicy(MapModule.END) == ModulePolicy.REQUIRED;
    }

    public static boolean temporaryPingsEnabled() {
        return TEMPORARY_PINGS_ENABLED.get();
    }

    public static int temporaryPingRangeChunks() {
        return TEMPORARY_PING_RANGE_CHUNKS.get();
    }

    public static boolean temporaryPingsTeamOnly() {
        return TEMPORARY_PINGS_TEAM_ONLY.get();
    }

    public static Item configuredFuelItem() {
        return configuredFuelItem(fuelMode(), customFuelItemId());
    }

    /**
     * CUSTOM resolves the id through the item registry and gives AIR when it is malformed or
     * unregistered, so callers treat AIR as no usable fuel.
     */
    public static Item configuredFuelItem(ExplorationFuelMode mode, String customItemId) {
        return switch (mode) {
            case UNLIMITED -> Items.AIR;
            case PAPER -> Items.PAPER;
            case MAPS -> Items.MAP;
            case CUSTOM -> resolveItem(customItemId);
        };
    }

    /**
     * Null or empty stacks, UNLIMITED mode, a fuel that resolves to AIR, and a fuel that is a
     * world map or map module item all return false; otherwise the stack must match the configured
     * item.
     */
    public static boolean isFuelStack(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isExplorationLimited()) {
            return false;
        }
        Item configured = configuredFuelItem();
        if (configured == Items.AIR || configured instanceof WorldMapItem || configured instanceof MapModuleItem) {
            return false;
        }
        return stack.is(configured);
    }

    /**
     * In UNLIMITED mode, or when a custom id does not resolve, shows the translated no-fuel text
     * instead of an item name.
     */
    public static Component fuelDisplayName() {
        Item item = configuredFuelItem();
        if (item == Items.AIR) {
            return Component.translatable("config.mapamundi.fuel.none");
        }
        return new ItemStack(item).getHoverName();
    }

    /**
     * Unlimited exploration needs no item and is always valid; a limited mode is invalid when its
     * item resolves to AIR or is a world map or map module item.
     */
    public static boolean isValidConfiguredFuel() {
        if (!isExplorationLimited()) {
            return true;
        }
        Item item = configuredFuelItem();
        return item != Items.AIR
                && !(item instanceof WorldMapItem)
                && !(item instanceof MapModuleItem);
    }

    /**
     * Trims the input and treats null as empty; true only for an id that parses, is registered and
     * does not name AIR.
     */
    public static boolean isKnownItemId(String value) {
        Identifier id = Identifier.tryParse(value == null ? "" : value.trim());
        return id != null
                && BuiltInRegistries.ITEM.containsKey(id)
                && BuiltInRegistries.ITEM.get(id)
                .map(holder -> holder.value() != Items.AIR)
                .orElse(false);
    }

    /**
     * Changes only the fuel settings, passing the current effective policies and ping values
     * through unchanged.
     */
    public static void updateAndSave(
            ExplorationFuelMode mode,
            String customItemId
    ) {
        updateAndSave(
                mode,
                customItemId,
                modulePolicies(),
                temporaryPingsEnabled(),
                temporaryPingRangeChunks(),
                temporaryPingsTeamOnly()
        );
    }

    /**
     * Sets NETHER and END both to REQUIRED or both to BUILT_IN and keeps the other modules at
     * their current effective policies.
     */
    public static void updateAndSave(
            ExplorationFuelMode mode,
            String customItemId,
            boolean requireDimensionModules
    ) {
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(modulePolicies());
        ModulePolicy dimensionPolicy = requireDimensionModules
                ? ModulePolicy.REQUIRED
                : ModulePolicy.BUILT_IN;
        policies.put(MapModule.NETHER, dimensionPolicy);
        policies.put(MapModule.END, dimensionPolicy);
        updateAndSave(
                mode,
                customItemId,
                policies,
                temporaryPingsEnabled(),
                temporaryPingRangeChunks(),
                temporaryPingsTeamOnly()
        );
    }

    public static void updateAndSave(
            ExplorationFuelMode mode,
            String customItemId,
            boolean requireDimensionModules,
            boolean pingsEnabled,
            int pingRangeChunks,
            boolean teamOnly
    ) {
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(modulePolicies());
        ModulePolicy dimensionPolicy = requireDimensionModules
                ? ModulePolicy.REQUIRED
                : ModulePolicy.BUILT_IN;
        policies.put(MapModule.NETHER, dimensionPolicy);
        policies.put(MapModule.END, dimensionPolicy);
        updateAndSave(
                mode,
                customItemId,
                policies,
                pingsEnabled,
                pingRangeChunks,
                teamOnly
        );
    }

    /**
     * A null mode becomes UNLIMITED and a null or blank custom id becomes minecraft:stone; other
     * ids are trimmed.
     */
    public static void updateAndSave(
            ExplorationFuelMode mode,
            String customItemId,
            Map<MapModule, ModulePolicy> policies,
            boolean pingsEnabled,
            int pingRangeChunks,
            boolean teamOnly
    ) {
        ExplorationFuelMode safeMode = mode == null
                ? ExplorationFuelMode.UNLIMITED
                : mode;
        String safeCustom = customItemId == null || customItemId.isBlank()
                ? "minecraft:stone"
                : customItemId.trim();

        // Resetting the older keys to their neutral values makes fuelMode and modulePolicy return
        // exactly what is stored below.
        LEGACY_REQUIRE_PAPER_FOR_EXPLORATION.set(false);
        EXPLORATION_FUEL_MODE.set(safeMode);
        CUSTOM_FUEL_ITEM_ID.set(safeCustom);
        LEGACY_REQUIRE_DIMENSION_MODULES.set(true);
        // A null map, or a module missing from it, is stored as REQUIRED.
        for (MapModule module : MapModule.values()) {
            ModulePolicy policy = policies == null
                    ? ModulePolicy.REQUIRED
                    : policies.getOrDefault(module, ModulePolicy.REQUIRED);
            MODULE_POLICIES.get(module).set(policy);
        }
        TEMPORARY_PINGS_ENABLED.set(pingsEnabled);
        // Clamped into 1..12: for example 20 is stored as 12 and 0 as 1.
        TEMPORARY_PING_RANGE_CHUNKS.set(Math.max(
                1,
                Math.min(MAX_TEMPORARY_PING_RANGE_CHUNKS, pingRangeChunks)
        ));
        TEMPORARY_PINGS_TEAM_ONLY.set(teamOnly);
        // Persists the spec only after all values are set.
        SPEC.save();
    }

    /**
     * Returns AIR for null, malformed or unregistered ids.
     */
    private static Item resolveItem(String value) {
        Identifier id = Identifier.tryParse(value == null ? "" : value.trim());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Items.AIR;
        }
        return BuiltInRegistries.ITEM.get(id)
                .map(Holder::value)
                .orElse(Items.AIR);
    }

    private static boolean isValidItemIdSyntax(String value) {
        return value != null
                && !value.isBlank()
                && Identifier.tryParse(value.trim()) != null;
    }

    public enum ExplorationFuelMode {
        UNLIMITED,
        PAPER,
        MAPS,
        CUSTOM;

        /**
         * Cycles in declaration order and wraps: CUSTOM (ordinal 3) gives (3+1)%4 = 0, which is
         * UNLIMITED.
         */
        public ExplorationFuelMode next() {
            ExplorationFuelMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * Lower-cases the constant name with Locale.ROOT so the key does not depend on the system
         * locale, e.g. config.mapamundi.fuel_mode.maps.
         */
        public String translationKey() {
            return "config.mapamundi.fuel_mode." + name().toLowerCase(Locale.ROOT);
        }

        public Component displayName() {
            return Component.translatable(translationKey());
        }
    }
}
