/*
 * Keeps the minimap rules the client must follow in static volatile fields shared across threads.
 * apply() stores a set of rules, replacing null or blank values and clamping the ping range, and
 * marks them as initialized. Until that happens, and again after reset(), each getter reads the
 * matching value straight from MapamundiServerConfig, falling back to a fixed default if that read
 * throws. applyLocalServerConfig sends the local server's values through the same apply path.
 */
package com.brinovan.mapamundi.client.config;

import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

/** Reglas clonadas desde un servidor Mapamundi y aplicadas a la partida local. */
public final class ClientServerRules {
    /**
     * These are the defaults before apply() and after reset(); the safe* fallbacks return the same
     * values.
     */
    private static volatile MapamundiServerConfig.ExplorationFuelMode fuelMode =
        MapamundiServerConfig.ExplorationFuelMode.UNLIMITED;
    private static volatile String customFuelItemId = "minecraft:stone";
    private static volatile int modulePolicyBits = ModulePolicy.defaultPacked();
    private static volatile boolean temporaryPingsEnabled = true;
    private static volatile int temporaryPingRangeChunks = 12;
    private static volatile boolean temporaryPingsTeamOnly = true;
    /**
     * It is written last in apply() and first in reset(). Because every field is volatile, a
     * reader that sees true also sees the values apply() stored before it.
     */
    private static volatile boolean initialized;

    private ClientServerRules() {
    }

    public static void apply(MapamundiServerConfig.ExplorationFuelMode mode,
            String customItemId,
            int packedPolicies,
            boolean pingsEnabled,
            int pingRangeChunks,
            boolean teamOnly) {
        fuelMode = mode == null ? MapamundiServerConfig.ExplorationFuelMode.UNLIMITED : mode;
        // Null, empty or whitespace-only item ids become minecraft:stone. The policy bits on the
        // next line are stored exactly as given.
        customFuelItemId = customItemId != null && !customItemId.isBlank() ? customItemId : "minecraft:stone";
        modulePolicyBits = packedPolicies;
        temporaryPingsEnabled = pingsEnabled;
        // The range is clamped to 1..MAX_TEMPORARY_PING_RANGE_CHUNKS, so 0 or a negative range
        // becomes 1.
        temporaryPingRangeChunks = Math.max(1, Math.min(MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS, pingRangeChunks));
        temporaryPingsTeamOnly = teamOnly;
        initialized = true;
    }

    /** Aplica las reglas tomadas de la configuración del servidor local. */
    public static void applyLocalServerConfig() {
        apply(
            MapamundiServerConfig.fuelMode(),
            MapamundiServerConfig.customFuelItemId(),
            MapamundiServerConfig.packedModulePolicies(),
            MapamundiServerConfig.temporaryPingsEnabled(),
            MapamundiServerConfig.temporaryPingRangeChunks(),
            MapamundiServerConfig.temporaryPingsTeamOnly()
        );
    }

    public static MapamundiServerConfig.ExplorationFuelMode fuelMode() {
        return initialized ? fuelMode : safeServerFuelMode();
    }

    public static String customFuelItemId() {
        return initialized ? customFuelItemId : safeServerCustomFuel();
    }

    public static ModulePolicy modulePolicy(MapModule module) {
        // The packed int, stored or read from the server config, is decoded for the requested
        // module by ModulePolicy.unpack.
        return ModulePolicy.unpack(initialized ? modulePolicyBits : safeServerPolicyBits(), module);
    }

    public static int packedModulePolicies() {
        return initialized ? modulePolicyBits : safeServerPolicyBits();
    }

    public static boolean requiresDimensionModules() {
        // This is true only when both the NETHER and END modules are REQUIRED; any other policy on
        // either one gives false.
        return modulePolicy(MapModule.NETHER) == ModulePolicy.REQUIRED
            && modulePolicy(MapModule.END) == ModulePolicy.REQUIRED;
    }

    public static boolean temporaryPingsEnabled() {
        return initialized ? temporaryPingsEnabled : safeServerPingsEnabled();
    }

    public static int temporaryPingRangeChunks() {
        return initialized ? temporaryPingRangeChunks : safeServerPingRange();
    }

    public static boolean temporaryPingsTeamOnly() {
        return initialized ? temporaryPingsTeamOnly : safeServerTeamOnly();
    }

    public static void reset() {
        // initialized is cleared first, so getters go back to reading MapamundiServerConfig while
        // the fields below are reset.
        initialized = false;
        fuelMode = MapamundiServerConfig.ExplorationFuelMode.UNLIMITED;
        customFuelItemId = "minecraft:stone";
        modulePolicyBits = ModulePolicy.defaultPacked();
        temporaryPingsEnabled = true;
        temporaryPingRangeChunks = 12;
        temporaryPingsTeamOnly = true;
    }

    /**
     * Each safe* helper reads the server config directly and turns any RuntimeException into the
     * same default that reset() stores.
     */
    private static MapamundiServerConfig.ExplorationFuelMode safeServerFuelMode() {
        try {
            return MapamundiServerConfig.fuelMode();
        } catch (RuntimeException ignored) {
            return MapamundiServerConfig.ExplorationFuelMode.UNLIMITED;
        }
    }

    private static String safeServerCustomFuel() {
        try {
            return MapamundiServerConfig.customFuelItemId();
        } catch (RuntimeException ignored) {
            return "minecraft:stone";
        }
    }

    private static int safeServerPolicyBits() {
        try {
            return MapamundiServerConfig.packedModulePolicies();
        } catch (RuntimeException ignored) {
            return ModulePolicy.defaultPacked();
        }
    }

    private static boolean safeServerPingsEnabled() {
        try {
            return MapamundiServerConfig.temporaryPingsEnabled();
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private static int safeServerPingRange() {
        try {
            return MapamundiServerConfig.temporaryPingRangeChunks();
        } catch (RuntimeException ignored) {
            return 12;
        }
    }

    private static boolean safeServerTeamOnly() {
        try {
            return MapamundiServerConfig.temporaryPingsTeamOnly();
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
