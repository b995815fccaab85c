/*
 * Runs the whole mod in a separate host process for each test and checks what it prints and
 * writes: the startup line, the registered entries and event subscribers, the config files created
 * on the first play and read again after hand edits, the creative tab's item order, and an orderly
 * stop when input ends. Each test gets its own temporary game directory, so runs share no saves or
 * configs.
 */
package com.brinovan.mapamundi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @TempDir
    Path gameDir;

    @Test
    void modLoadsWithItsRegistriesAndSubscribers() {
        String output = HostRun.run(gameDir, "registries mapamundi");
        assertTrue(output.contains("MapamundiMod - Cartoval Survival Map para NeoForge 26.3 ha iniciado correctamente."), output);
        // 15 is the number of subscriber classes the loader reports; the next two checks show
        // which bus each of two of those classes uses.
        assertTrue(output.contains("Loaded mod mapamundi (15 subscriber classes)"), output);
        assertTrue(output.contains("ModNetwork: mod bus [registerPayloadHandlers], game bus []"), output);
        assertTrue(output.contains("MapamundiCommands: mod bus [], game bus [register]"), output);
        // The trailing newline marks the end of the printed line, so an extra or reordered item
        // fails the check.
        assertTrue(output.contains("[registry] minecraft:item: mapamundi:world_map, mapamundi:mapamundi_table, "
                + "mapamundi:module_passive_neutral_radar, mapamundi:module_hostile_radar, mapamundi:module_player_radar, "
                + "mapamundi:module_binding, mapamundi:module_death_radar, mapamundi:module_nether, mapamundi:module_end, "
                + "mapamundi:last_death_radar\n"), output);
        assertTrue(output.contains("[registry] minecraft:block: mapamundi:mapamundi_table\n"), output);
        assertTrue(output.contains("[registry] minecraft:menu: mapamundi:mapamundi_table\n"), output);
        assertTrue(output.contains("[registry] minecraft:creative_mode_tab: mapamundi:mapamundi_tab\n"), output);
        assertTrue(output.contains("[registry] neoforge:condition_codecs: mapamundi:module_recipe_enabled\n"), output);
    }

    @Test
    void configsAreWrittenAndHandEditsAreReadOnTheNextStart() throws IOException {
        // The first play creates three files: the defaults file, the server template under
        // defaultconfigs, and the per-world server config inside the save.
        HostRun.run(gameDir, "play");
        Path defaults = gameDir.resolve("config/mapamundi-defaults.toml");
        Path template = gameDir.resolve("defaultconfigs/mapamundi-server.toml");
        Path server = gameDir.resolve("saves/world/serverconfig/mapamundi-server.toml");
        assertTrue(Files.readString(defaults).contains("temporary_ping_range_chunks = 12"));
        assertTrue(Files.readString(template).contains("temporary_ping_range_chunks = 12"));
        assertTrue(Files.readString(server).contains("exploration_fuel_mode = \"UNLIMITED\""));

        // Both files are edited between the two runs, while no host is running.
        Files.writeString(defaults, Files.readString(defaults).replace("temporary_ping_range_chunks = 12", "temporary_ping_range_chunks = 5"));
        Files.writeString(server, Files.readString(server).replace("exploration_fuel_mode = \"UNLIMITED\"", "exploration_fuel_mode = \"PAPER\""));
        // The config show command prints the per-world fuel mode to chat, which shows that the
        // edited server file was read.
        String output = HostRun.run(gameDir, "play", "op", "command /brinovanMap config show");
        // After the second start the template holds the value edited in the defaults file.
        assertTrue(Files.readString(template).contains("temporary_ping_range_chunks = 5"));
        assertTrue(output.contains("[chat] Exploration fuel: PAPER,"), output);
    }

    @Test
    void creativeTabListsItsItemsInOrder() {
        // Only lines tagged [creative] are kept, so the comparison covers the tab title and every
        // entry, in order, with nothing else between them.
        String output = HostRun.run(gameDir, "creative");
        List<String> lines = output.lines().filter(line -> line.startsWith("[creative]")).toList();
        assertEquals(List.of(
                "[creative] tab mapamundi:mapamundi_tab: World Maps",
                "[creative]   1. mapamundi:world_map (World Map)",
                "[creative]   2. mapamundi:mapamundi_table (Mapping Table)",
                "[creative]   3. mapamundi:module_passive_neutral_radar (Passive & Neutral Radar Module)",
                "[creative]   4. mapamundi:module_hostile_radar (Hostile Radar Module)",
                "[creative]   5. mapamundi:module_player_radar (Player Radar Module)",
                "[creative]   6. mapamundi:module_binding (Binding Module)",
                "[creative]   7. mapamundi:module_death_radar (Death Radar Module)",
                "[creative]   8. mapamundi:module_nether (Nether Module)",
                "[creative]   9. mapamundi:module_end (End Module)",
                "[creative]   10. mapamundi:last_death_radar (Last Death Radar)"), lines);
    }

    @Test
    void playJoinsTheWorldAndTheEndOfInputStopsTheServerCleanly() {
        // The world runs for 20 ticks, then input ends and the host shuts down.
        String output = HostRun.run(gameDir, "play", "tick 20");
        assertTrue(output.contains("[host] joined world world as Dev"), output);
        int stopping = output.indexOf("[server] stopping");
        int stopped = output.indexOf("[server] stopped");
        // indexOf returns -1 for a missing line, so stopping > 0 also proves the stopping line was
        // printed, and stopped must appear after it.
        assertTrue(stopping > 0 && stopped > stopping, output);
        assertTrue(output.endsWith("[host] left the world\n[host] stopped\n"), output);
        // The shutdown saved the world into the test's game directory.
        assertTrue(Files.exists(gameDir.resolve("saves/world/world.snbt")));
    }
}
