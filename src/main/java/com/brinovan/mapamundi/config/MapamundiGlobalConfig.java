/*
 * Holds the global defaults for new worlds as ModConfigSpec entries, built once in the static
 * initializer, and exposes typed getters plus updateAndSave overloads over them. Module policies
 * sit in a nested modules section with one enum entry per MapModule. A legacy boolean can turn
 * REQUIRED into BUILT_IN for NETHER and END when read, and every save resets it to true so the
 * stored per-module policies take over. Each save writes the spec and then regenerates the
 * defaultconfigs template.
 */
package com.brinovan.mapamundi.config;

import com.brinovan.mapamundi.config.MapamundiServerConfig.ExplorationFuelMode;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Configuración global con los valores predeterminados para mundos nuevos. */
public final class MapamundiGlobalConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.EnumValue<ExplorationFuelMode> EXPLORATION_FUEL_MODE;
    private static final ModConfigSpec.ConfigValue<String> CUSTOM_FUEL_ITEM_ID;
    private static final ModConfigSpec.BooleanValue LEGACY_REQUIRE_DIMENSION_MODULES;
    /**
     * Filled in the static block with one entry per MapModule, so get(module) is non-null for any
     * non-null module.
     */
    private static final EnumMap<MapModule, ModConfigSpec.EnumValue<ModulePolicy>> MODULE_POLICIES = new EnumMap<>(MapModule.class);
    private static final ModConfigSpec.BooleanValue TEMPORARY_PINGS_ENABLED;
    private static final ModConfigSpec.IntValue TEMPORARY_PING_RANGE_CHUNKS;
    private static final ModConfigSpec.BooleanValue TEMPORARY_PINGS_TEAM_ONLY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        EXPLORATION_FUEL_MODE = builder
            .comment("Modo de combustible que usarán los mundos nuevos.", "UNLIMITED, PAPER, MAPS o CUSTOM.")
            .defineEnum("exploration_fuel_mode", ExplorationFuelMode.UNLIMITED);
        CUSTOM_FUEL_ITEM_ID = builder
            .comment("Objeto predeterminado para mundos nuevos cuando el modo sea CUSTOM.")
            .define("custom_fuel_item_id", "minecraft:stone", value ->
                value instanceof String string && Identifier.tryParse(string.trim()) != null);
        LEGACY_REQUIRE_DIMENSION_MODULES = builder
            .comment("Compatibilidad con configuraciones anteriores a Configurar Todo.")
            .define("require_dimension_modules", true);
        // push and pop nest the per-module keys under a modules section, matching the [modules]
        // table the template writer emits.
        builder.push("modules");
        for (MapModule module : MapModule.values()) {
            MODULE_POLICIES.put(module, builder.comment("Política predeterminada para " + module.serializedName() + ".", "REQUIRED, DISABLED o BUILT_IN.")
                .defineEnum(module.serializedName(), ModulePolicy.REQUIRED));
        }
        builder.pop();
        TEMPORARY_PINGS_ENABLED = builder
            .comment("Si los mundos nuevos permitirán marcas temporales.")
            .define("temporary_pings_enabled", true);
        // Defaults to 12 chunks and is kept between 1 and the server-side maximum.
        TEMPORARY_PING_RANGE_CHUNKS = builder
            .comment("Rango predeterminado en chunks para compartir marcas temporales.")
            .defineInRange("temporary_ping_range_chunks", 12, 1, MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS);
        TEMPORARY_PINGS_TEAM_ONLY = builder
            .comment("Si los mundos nuevos compartirán marcas solo con el mismo equipo.")
            .define("temporary_pings_team_only", true);
        SPEC = builder.build();
    }

    private MapamundiGlobalConfig(){}

    public static ExplorationFuelMode fuelMode() { return EXPLORATION_FUEL_MODE.get(); }
    public static String customFuelItemId() { return CUSTOM_FUEL_ITEM_ID.get(); }
    /**
     * A null module yields DISABLED. For NETHER configured REQUIRED: with the legacy flag false
     * the result is BUILT_IN, with it true it stays REQUIRED; DISABLED and BUILT_IN are never
     * changed by the flag.
     */
    public static ModulePolicy modulePolicy(MapModule module) {
        if (module == null) return ModulePolicy.DISABLED;
        ModulePolicy configured = MODULE_POLICIES.get(module).get();
        if ((module == MapModule.NETHER || module == MapModule.END) && configured == ModulePolicy.REQUIRED
            && !LEGACY_REQUIRE_DIMENSION_MODULES.get()) return ModulePolicy.BUILT_IN;
        return configured;
    }
    public static Map<MapModule, ModulePolicy> modulePolicies() {
        EnumMap<MapModule, ModulePolicy> result = new EnumMap<>(MapModule.class);
        for (MapModule module : MapModule.values()) result.put(module, modulePolicy(module));
        // Map.copyOf returns an unmodifiable copy, so callers that need to edit it wrap it in a
        // new EnumMap, as the overloads below do.
        return Map.copyOf(result);
    }
    /**
     * Passes the effective per-module policy, including the legacy downgrade, to
     * ModulePolicy.pack.
     */
    public static int packedModulePolicies() { return ModulePolicy.pack(MapamundiGlobalConfig::modulePolicy); }
    public static boolean requiresDimensionModules() {
        // True only when both dimension modules are REQUIRED after the legacy rule is applied.
        return modulePolicy(MapModule.NETHER) == ModulePolicy.REQUIRED && modulePolicy(MapModule.END) == ModulePolicy.REQUIRED;
    }
    public static boolean temporaryPingsEnabled() { return TEMPORARY_PINGS_ENABLED.get(); }
    public static int temporaryPingRangeChunks() { return TEMPORARY_PING_RANGE_CHUNKS.get(); }
    public static boolean temporaryPingsTeamOnly() { return TEMPORARY_PINGS_TEAM_ONLY.get(); }

    /**
     * Keeps the three ping settings at their current values and forces NETHER and END to REQUIRED
     * or BUILT_IN from the boolean.
     */
    public static void updateAndSave(ExplorationFuelMode mode, String customItemId, boolean requireDimensionModules) {
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(modulePolicies());
        ModulePolicy dimensionPolicy = requireDimensionModules ? ModulePolicy.REQUIRED : ModulePolicy.BUILT_IN;
        policies.put(MapModule.NETHER, dimensionPolicy);
        policies.put(MapModule.END, dimensionPolicy);
        updateAndSave(mode, customItemId, policies, temporaryPingsEnabled(), temporaryPingRangeChunks(), temporaryPingsTeamOnly());
    }

    /**
     * Same dimension-policy override as the three-argument overload, but takes the ping settings
     * from the caller.
     */
    public static void updateAndSave(ExplorationFuelMode mode, String customItemId, boolean requireDimensionModules,
                                     boolean pingsEnabled, int pingRangeChunks, boolean teamOnly) {
        EnumMap<MapModule, ModulePolicy> policies = new EnumMap<>(modulePolicies());
        ModulePolicy dimensionPolicy = requireDimensionModules ? ModulePolicy.REQUIRED : ModulePolicy.BUILT_IN;
        policies.put(MapModule.NETHER, dimensionPolicy); policies.put(MapModule.END, dimensionPolicy);
        updateAndSave(mode, customItemId, policies, pingsEnabled, pingRangeChunks, teamOnly);
    }

    public static void updateAndSave(ExplorationFuelMode mode, String customItemId, Map<MapModule, ModulePolicy> policies,
                                     boolean pingsEnabled, int pingRangeChunks, boolean teamOnly) {
        // A null mode falls back to UNLIMITED, and a null or blank item id falls back to
        // minecraft:stone; any other id is stored trimmed.
        EXPLORATION_FUEL_MODE.set(mode == null ? ExplorationFuelMode.UNLIMITED : mode);
        CUSTOM_FUEL_ITEM_ID.set(customItemId == null || customItemId.isBlank() ? "minecraft:stone" : customItemId.trim());
        // Forcing the legacy flag to true stops modulePolicy from downgrading after this save,
        // since the policies written below already hold BUILT_IN wherever it is wanted.
        LEGACY_REQUIRE_DIMENSION_MODULES.set(true);
        for (MapModule module : MapModule.values()) {
            // A null map, or a map without an entry for some module, stores REQUIRED for that
            // module.
            ModulePolicy policy = policies == null ? ModulePolicy.REQUIRED : policies.getOrDefault(module, ModulePolicy.REQUIRED);
            MODULE_POLICIES.get(module).set(policy);
        }
        // The range is clamped into 1..MAX_TEMPORARY_PING_RANGE_CHUNKS, so 0 stores 1 and anything
        // above the maximum stores the maximum.
        TEMPORARY_PINGS_ENABLED.set(pingsEnabled); TEMPORARY_PING_RANGE_CHUNKS.set(Math.max(1, Math.min(MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS, pingRangeChunks)));
        // The template is regenerated after the spec is updated because writeTemplate reads its
        // values back through these getters.
        TEMPORARY_PINGS_TEAM_ONLY.set(teamOnly); SPEC.save(); DefaultServerConfigWriter.writeTemplate();
    }
}
