/*
 * Builds a TOML template from the current MapamundiGlobalConfig values and writes it to
 * defaultconfigs/mapamundi-server.toml under the game directory. The text goes to a .tmp sibling
 * first and is then moved over the target, atomically where the file system allows and as a plain
 * replacing move otherwise. I/O failures are logged as a warning instead of being thrown.
 */
package com.brinovan.mapamundi.config;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.module.MapModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

/** Genera en defaultconfigs una plantilla global para mundos nuevos; nunca modifica serverconfig existentes. */
public final class DefaultServerConfigWriter {
    public static final String SERVER_CONFIG_FILE = "mapamundi-server.toml";

    private DefaultServerConfigWriter(){}

    public static void writeTemplate() {
        Path directory = FMLPaths.GAMEDIR.get().resolve("defaultconfigs");
        Path target = directory.resolve(SERVER_CONFIG_FILE);
        Path temporary = directory.resolve(SERVER_CONFIG_FILE + ".tmp");
        // The [modules] table is appended after all top-level keys, since in TOML any key after a
        // table header belongs to that table; each policy comes from modulePolicy, so NETHER and
        // END are written with their effective value.
        StringBuilder moduleLines = new StringBuilder("\n[modules]\n");
        for (MapModule module : MapModule.values()) {
            moduleLines.append(module.serializedName()).append(" = \"").append(MapamundiGlobalConfig.modulePolicy(module).name()).append("\"\n");
        }
        // require_paper_for_exploration and require_dimension_modules are fixed literals here, not
        // read from the config; only the custom item id is escaped because it is the one free-text
        // string.
        String toml = """
# Plantilla global de Mapamundi para mundos nuevos.
# Los mundos ya creados conservan su propia copia en serverconfig.
require_paper_for_exploration = false
exploration_fuel_mode = "%s"
custom_fuel_item_id = "%s"
require_dimension_modules = true
temporary_pings_enabled = %s
temporary_ping_range_chunks = %d
temporary_pings_team_only = %s
""".formatted(MapamundiGlobalConfig.fuelMode().name(), escape(MapamundiGlobalConfig.customFuelItemId()),
                MapamundiGlobalConfig.temporaryPingsEnabled(), MapamundiGlobalConfig.temporaryPingRangeChunks(),
                MapamundiGlobalConfig.temporaryPingsTeamOnly()) + moduleLines;
        try {
            Files.createDirectories(directory);
            Files.writeString(temporary, toml, StandardCharsets.UTF_8);
            // If the atomic move throws, a non-atomic replacing move is tried; a failure there
            // falls through to the warning below.
            try { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (IOException atomicFailure) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException exception) {
            MapamundiMod.LOGGER.warn("No se pudo escribir {}", target, exception);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again: a"b becomes a\"b.
     */
    private static String escape(String value) { return value.replace("\\", "\\\\").replace("\"", "\\\""); }
}
