/*
 * Drives the host through the mod list's config button and checks where the server config screen
 * writes its edits. From the title screen it writes both the global defaults and the
 * defaultconfigs template. Inside a local world it writes only the world's server config, and the
 * client receives the rules again after each save. On a remote server it shows the received rules
 * with its controls inactive. Each test runs one HostRun session on its own temporary game
 * directory and asserts on the printed trace and the saved TOML files.
 */
package com.brinovan.mapamundi.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod list's config button (the host's modconfig) and the server config screen it opens. */
class ServerConfigScreenTest {
    /**
     * The screen's class name and title as the host prints them when it opens; the first test
     * pairs this with the matching close trace.
     */
    private static final String OPENED = "[screen] MapamundiServerConfigScreen \"Map Server Settings\"";
    /** The traced arrival of a rules snapshot on the client (packet 12 of the mod's protocol). */
    private static final String RULES_ARRIVE = "): packetId=12 data=";

    @TempDir
    Path gameDir;

    /** Clicks the custom item field and deletes this many characters before the cursor at its end. */
    private static String clearField(int characters) {
        // Builds newline-separated host actions. strip drops the newline that repeat leaves after
        // the last press; with 0 it still leaves the click and the first press. The counts of 10
        // and 19 used below equal the lengths of nope:thing and mapamundi:world_map, so each clear
        // removes the text typed just before it.
        return "mouse 0 100 194\npress 269\n" + "press 259\n".repeat(characters).strip();
    }

    @Test
    void atTheTitleScreenItEditsTheGlobalDefaultsAndTheTemplate() throws IOException {
        // No play action comes first, so the screen opens from the title screen. One click moves
        // Exploration Fuel from Unlimited to Paper, and one moves Death Radar from Required to
        // Disabled, which matches the PAPER and DISABLED values read back below.
        String output = HostRun.run(gameDir, "modconfig", "button Exploration Fuel: Unlimited",
                "button Modules", "button Death Radar: Required", "button Done");
        assertTrue(output.contains(OPENED) && output.contains("[screen] closed MapamundiServerConfigScreen"), output);
        // Both the global defaults file and the defaultconfigs template must hold the same saved
        // values.
        for (Path file : new Path[] {gameDir.resolve("config/mapamundi-defaults.toml"), gameDir.resolve("defaultconfigs/mapamundi-server.toml")}) {
            String toml = Files.readString(file);
            assertTrue(toml.contains("exploration_fuel_mode = \"PAPER\"") && toml.contains("death_radar = \"DISABLED\""), toml);
        }
        // The edit made from the title screen must not create a world.
        assertFalse(Files.exists(gameDir.resolve("saves")));
    }

    @Test
    void inTheLocalWorldItEditsTheWorldAndReloadsRecipesWhenPoliciesChange() throws IOException {
        // The first save changes only pings, so the craft after it still succeeds. The second save
        // disables Death Radar, so the last craft fails. net on comes before both edits, so their
        // packet traces appear in the output.
        String output = HostRun.run(gameDir, "play", "give minecraft:paper 2", "give minecraft:redstone 2",
                "give minecraft:iron_ingot 2", "give minecraft:bone 2", "tick 2", "net on",
                "modconfig", "button Temporary Pings: On", "button Done", "tick 2", "craft mapamundi:module_death_radar",
                "modconfig", "button Modules", "button Death Radar: Required", "button Done", "tick 2",
                "craft mapamundi:module_death_radar");
        // Both saves send the rules: the first at once, the second after the reload.
        int firstCraft = output.indexOf("> craft");
        // The search for a second arrival starts at the first craft; if there is none, indexOf
        // returns -1 and the assertion fails.
        assertTrue(output.indexOf(RULES_ARRIVE) < firstCraft && output.indexOf(RULES_ARRIVE, firstCraft) > 0, output);
        assertTrue(output.contains("[host] Dev crafted 1 x mapamundi:module_death_radar"), output);
        assertTrue(output.contains("[host] Dev cannot craft: No recipe makes mapamundi:module_death_radar"), output);
        // The local edits land in the world's own server config, while the global defaults keep
        // Death Radar REQUIRED, so editing inside a world leaves the defaults as they were.
        String world = Files.readString(gameDir.resolve("saves/world/serverconfig/mapamundi-server.toml"));
        assertTrue(world.contains("temporary_pings_enabled = false") && world.contains("death_radar = \"DISABLED\""), world);
        assertTrue(Files.readString(gameDir.resolve("config/mapamundi-defaults.toml")).contains("death_radar = \"REQUIRED\""));
    }

    @Test
    void onARemoteServerItShowsTheReceivedRulesReadOnly() {
        // connect joins a remote server, and an operator command there sets the range to 5 before
        // the screen opens; the screen must then show the received 5.
        String output = HostRun.run(gameDir, "connect", "op", "command /brinovanMap config temporaryPingRange 5",
                "tick 2", "modconfig", "widgets", "screentext", "button Modules", "widgets");
        // Each checked widget, Done included, is printed with (inactive), on both the General and
        // the Modules tab.
        assertTrue(output.contains("\"Ping Range: 5 chunks\" at 25,134 430x20 (inactive)"), output);
        assertTrue(output.contains("\"Exploration Fuel: Unlimited\" at 25,82 430x20 (inactive)"), output);
        assertTrue(output.contains("\"End: Required\" at 25,163 212x20 (inactive)"), output);
        assertTrue(output.contains("\"Done\" at 136,240 100x20 (inactive)"), output);
        assertTrue(output.contains("[text] Read-only here. Operators can change these with commands."), output);
    }

    @Test
    void bothTabsEditAndABadCustomItemBlocksSaving() throws IOException {
        // Exploration Fuel takes three clicks to go from Unlimited through Paper and Empty Maps to
        // Custom. The Done press while the bad item stands must not close the screen. Nether ends
        // at Built-in after two clicks, and End comes back to Required after three.
        String output = HostRun.run(gameDir, "modconfig", "button Exploration Fuel: Unlimited",
                "button Exploration Fuel: Paper", "button Exploration Fuel: Empty Maps",
                clearField(15), "type nope:thing", "screentext", "button Done", "widgets",
                clearField(10), "type mapamundi:world_map", "screentext",
                clearField(19), "type minecraft:diamond",
                "button Ping Visibility: Team Only",
                "mouse 0 25 144", "drag 0 140 144 115 0", "release 0 140 144",
                "button Modules", "button Passive Radar: Required", "button Hostile Radar: Required",
                "button Player Radar: Required", "button Binding: Required", "button Death Radar: Required",
                "button Nether: Required", "button Nether: Disabled", "button End: Required",
                "button End: Disabled", "button End: Built-in", "button General", "widgets", "button Done");
        assertTrue(output.contains("[text] Unknown item ID."), output);
        assertTrue(output.contains("[text] That item can't be used as fuel."), output);
        // After Done is pressed with an unknown item in the field, the widget list shows Done
        // inactive.
        assertTrue(output.contains("\"Done\" at 136,240 100x20 (inactive)"), output);
        // The only close trace comes after the last Done, which is pressed once the item is valid.
        assertTrue(output.indexOf("[screen] closed") > output.lastIndexOf("> button Done"), output);
        // The line ending right after the size shows that Ping Range is active here, unlike on the
        // remote screen. The drag from x 25 to 140 left it at 4.
        assertTrue(output.contains("\"Ping Range: 4 chunks\" at 25,134 430x20\n"), output);
        String toml = Files.readString(gameDir.resolve("config/mapamundi-defaults.toml"));
        for (String line : new String[] {"exploration_fuel_mode = \"CUSTOM\"", "custom_fuel_item_id = \"minecraft:diamond\"",
                "temporary_ping_range_chunks = 4", "temporary_pings_team_only = false", "passive_neutral_radar = \"DISABLED\"",
                "hostile_radar = \"DISABLED\"", "player_radar = \"DISABLED\"", "binding = \"DISABLED\"",
                "death_radar = \"DISABLED\"", "nether = \"BUILT_IN\"", "end = \"REQUIRED\""}) {
            assertTrue(toml.contains(line), line + "\n" + toml);
        }
    }
}
