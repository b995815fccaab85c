/*
 * Plays the /brinovanMap and /tepoxmap config commands through the host and checks their chat
 * replies, the saved world config, the rules packets the client receives, and the module recipes
 * that load. Two runs on the same temporary directory stand for a restart, so a value set in the
 * first run must come back from the file in the second. section cuts the trace into one slice per
 * action, which lets a test tie a packet or a recipe count to the command that caused it.
 */
package com.brinovan.mapamundi.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator commands, the rules they send to the client and the module recipes they gate, played through the host. */
class OperatorCommandsTest {
    /**
     * A host action that names ClientServerRules; the host answers by printing that class's fields
     * as [fields] lines.
     */
    private static final String RULES = "fields com.brinovan.mapamundi.client.config.ClientServerRules";
    /** The host's trace of ServerRulesSnapshotPacket reaching the client: logical packet 12 inside the mod's one payload type. */
    private static final String RULES_PACKET = "[net] client <- mapamundi:protocol MapamundiPayload (23 bytes): packetId=12 data=21 bytes";

    @TempDir
    Path gameDir;

    @Test
    void operatorsSetEveryRuleWhichIsSavedAndKeptAfterARestart() throws IOException {
        // The first show runs before op, so the test can see what a non-operator gets; the setters
        // that follow mix valid and invalid values.
        String output = HostRun.run(gameDir, "play", "command /brinovanMap config show", "op",
                "command /tepoxmap config explorationMode custom", "command /tepoxmap config explorationMode coal",
                "command /brinovanMap config customFuelItem minecraft:emerald", "command /brinovanMap config customFuelItem minecraft:nope",
                "command /brinovanMap config modulePolicy binding built_in", "command /brinovanMap config modulePolicy wings built_in",
                "command /brinovanMap config modulePolicy binding sometimes", "command /brinovanMap config requireDimensionModules false",
                "command /brinovanMap config temporaryPings false", "command /brinovanMap config temporaryPingRange 0",
                "command /brinovanMap config temporaryPingRange 5", "command /brinovanMap config temporaryPingTeamOnly false");
        String notOperator = section(output, "command /brinovanMap config show");
        // Before op the command is unknown, and no rule values appear in its section.
        assertTrue(notOperator.contains("\n[chat failed] Unknown command\n") && !notOperator.contains("Exploration fuel"), output);
        // Each accepted setter echoes the key and value it set, and each rejected one names what
        // was wrong. A range of 0 is refused by the integer argument's minimum of 1.
        for (String line : new String[] {"[chat] Set exploration_fuel_mode to CUSTOM.",
                "[chat failed] Unknown mode. Use unlimited, paper, maps or custom.",
                "[chat] Set custom_fuel_item_id to minecraft:emerald.", "[chat failed] Unknown item ID: minecraft:nope",
                "[chat] Set modules.binding to BUILT_IN.", "[chat failed] Unknown module: wings",
                "[chat failed] Unknown policy: sometimes. Use required, disabled or built_in.",
                "[chat] Set require_dimension_modules to false.", "[chat] Set temporary_pings_enabled to false.",
                "[chat failed] Integer must not be less than 1, found 0", "[chat] Set temporary_ping_range_chunks to 5.",
                "[chat] Set temporary_pings_team_only to false."}) {
            // Appending the newline keeps a line from matching only the start of a longer one.
            assertTrue(output.contains(line + "\n"), line + "\n" + output);
        }
        // requireDimensionModules false is stored as nether BUILT_IN in the modules table, next to
        // the other values that were set.
        String toml = Files.readString(gameDir.resolve("saves/world/serverconfig/mapamundi-server.toml"));
        assertTrue(toml.contains("exploration_fuel_mode = \"CUSTOM\"") && toml.contains("binding = \"BUILT_IN\"")
                && toml.contains("nether = \"BUILT_IN\"") && toml.contains("temporary_ping_range_chunks = 5"), toml);

        // A second run on the same game directory restarts the world, so these values can only
        // come from the saved file.
        String restarted = HostRun.run(gameDir, "play", "op", "command /tepoxmap config show");
        assertTrue(restarted.contains("[chat] Exploration fuel: CUSTOM, custom item: minecraft:emerald, require dimension modules: false, "
                + "temporary pings: false, ping range: 5 chunks, team only: false\n"), restarted);
        // Death Radar was never set and is still Required. End, like Nether, is Built-in because
        // dimension modules were turned off.
        assertTrue(restarted.contains("[chat] - Binding Module: Built-in\n[chat] - Death Radar Module: Required\n"
                + "[chat] - Nether Module: Built-in\n[chat] - End Module: Built-in\n"), restarted);
    }

    @Test
    void theClientHoldsTheServerRulesAfterLoginDimensionChangeAndEachSetter() {
        String output = HostRun.run(gameDir, "net on", "play", "op", "command /brinovanMap config explorationMode maps",
                "command /brinovanMap config modulePolicy binding disabled", "tick", RULES, "dimension minecraft:the_nether");
        // The rules reach the client at login, after a fuel mode change, in the tick after the
        // reload that follows a policy change, and on a change of dimension.
        assertTrue(section(output, "play").contains(RULES_PACKET), output);
        assertTrue(section(output, "command /brinovanMap config explorationMode maps").contains(RULES_PACKET), output);
        // A policy change reloads the data first; the rules follow once the reload is done.
        assertTrue(section(output, "tick").contains(RULES_PACKET), output);
        assertTrue(section(output, "dimension minecraft:the_nether").contains(RULES_PACKET), output);
        // Binding (the fourth module) DISABLED packs as 1 << 6.
        assertTrue(section(output, RULES).contains("[fields] fuelMode = MAPS\n[fields] customFuelItemId = minecraft:stone\n"
                + "[fields] modulePolicyBits = 64\n"), output);

        // After the restart the client gets the saved rules at login, and initialized being true
        // shows that it applied them.
        String restarted = HostRun.run(gameDir, "net on", "play", RULES);
        assertTrue(section(restarted, "play").contains(RULES_PACKET), restarted);
        assertTrue(section(restarted, RULES).contains("[fields] fuelMode = MAPS\n"), restarted);
        assertTrue(section(restarted, RULES).contains("[fields] modulePolicyBits = 64\n"), restarted);
        assertTrue(section(restarted, RULES).contains("[fields] initialized = true\n"), restarted);
    }

    @Test
    void moduleRecipesLoadOnlyWhileTheirModuleIsRequired() {
        // The ingredients are given before any craft. The binding craft runs once while its module
        // is required and once after it is disabled; the nether craft runs with dimension modules
        // off and then on again.
        String output = HostRun.run(gameDir, "net on", "play", "op", "give paper 3", "give redstone 2", "give iron_ingot 2", "give string 2",
                "give obsidian", "give blaze_powder", "give netherrack", "craft mapamundi:module_binding",
                "command /brinovanMap config modulePolicy binding disabled", "tick", "craft mapamundi:module_binding",
                "command /brinovanMap config requireDimensionModules false", "craft mapamundi:module_nether",
                "command /brinovanMap config requireDimensionModules true", "craft mapamundi:module_nether");
        // All module recipes give 9. Disabling binding drops one, giving 8. Turning dimension
        // modules off drops Nether and End, giving 6. Turning them back on restores 8, with
        // binding still disabled.
        assertTrue(section(output, "play").contains("Loaded 9 recipes"), output);
        assertTrue(output.contains("[host] Dev crafted 1 x mapamundi:module_binding (Binding Module)\n"), output);
        assertTrue(section(output, "command /brinovanMap config modulePolicy binding disabled").contains("Loaded 8 recipes"), output);
        // The rules packet comes in the following tick, once the reload has finished.
        assertTrue(section(output, "tick").contains(RULES_PACKET), output);
        assertTrue(output.contains("[host] Dev cannot craft: No recipe makes mapamundi:module_binding\n"), output);
        assertTrue(section(output, "command /brinovanMap config requireDimensionModules false").contains("Loaded 6 recipes"), output);
        assertTrue(output.contains("[host] Dev cannot craft: No recipe makes mapamundi:module_nether\n"), output);
        assertTrue(section(output, "command /brinovanMap config requireDimensionModules true").contains("Loaded 8 recipes"), output);
        assertTrue(output.contains("[host] Dev crafted 1 x mapamundi:module_nether (Nether Module)\n"), output);
    }

    /** What the host printed for the first action of that text, up to the next action. */
    private static String section(String output, String action) {
        // The action must be followed by a newline, so "tick" does not match "tick 2"; a missing
        // action fails the test and prints the whole output.
        int start = output.indexOf("> " + action + "\n");
        assertTrue(start >= 0, "no action " + action + "\n" + output);
        int end = output.indexOf("\n> ", start + 1);
        // The slice includes the action's own line and runs up to the next line that starts with
        // "> ", or to the end of the output if there is none.
        return output.substring(start, end < 0 ? output.length() : end);
    }
}
