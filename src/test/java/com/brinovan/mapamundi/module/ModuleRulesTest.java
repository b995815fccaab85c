/*
 * Checks the module rules in two ways. The first test calls DimensionModuleRules and ModuleAccess
 * directly, after ClientServerRules.apply has set global client rules. The other tests play
 * scripted HostRun sessions in a temporary game directory, split the text output into per-action
 * sections with ModuleJobsTest.sections and assert on them. The client rules set in the first test
 * stay in force until ClientServerRules.reset runs, so that test resets them in a finally block.
 * The death test also reads saved SNBT files back through the number helper.
 */
package com.brinovan.mapamundi.module;

import static com.brinovan.mapamundi.module.ModuleJobsTest.sections;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;
import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.module.DimensionModuleRules.AccessState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the module jobs rest on: access per policy, radar range and filters, restore order, death timing. */
class ModuleRulesTest {
    /**
     * Host action prefix: with a module id and a policy name appended, it sets that module's
     * policy before the scripted play.
     */
    private static final String POLICY = "command /brinovanMap config modulePolicy ";
    private static final Identifier OVERWORLD = Identifier.parse("minecraft:overworld");
    private static final Identifier NETHER = Identifier.parse("minecraft:the_nether");

    /**
     * JUnit gives each test a fresh directory, and HostRun writes its world saves there, so no
     * state carries over between tests.
     */
    @TempDir
    Path gameDir;

    @Test
    void disabledRefusesBuiltInAllowsAndRequiredNeedsTheInstalledModule() {
        // The rules read only the installed mask, so any stack can carry it.
        ItemStack plain = new ItemStack(Items.MAP);
        ItemStack installed = plain.copy();
        // The copy keeps the plain stack free of modules, so each policy can be checked both with
        // and without the installed mask.
        WorldMapModules.install(installed, MapModule.NETHER);
        WorldMapModules.install(installed, MapModule.BINDING);
        try {
            for (ModulePolicy policy : ModulePolicy.values()) {
                // Packing a lambda that ignores its module gives every module the same policy on
                // each pass. The other arguments stay the same on every pass.
                ClientServerRules.apply(MapamundiServerConfig.ExplorationFuelMode.UNLIMITED, "minecraft:stone",
                        ModulePolicy.pack(module -> policy), true, 12, true);
                // A switch expression over all three constants, with no default, stops compiling
                // if a policy constant is added without an expected state.
                AccessState withoutModule = switch (policy) {
                    case DISABLED -> AccessState.DISABLED;
                    case BUILT_IN -> AccessState.AVAILABLE;
                    case REQUIRED -> AccessState.MISSING_MODULE;
                };
                assertEquals(withoutModule, DimensionModuleRules.accessClient(plain, NETHER), policy.name());
                // Once the module is installed, only DISABLED still refuses; REQUIRED is
                // satisfied.
                assertEquals(policy == ModulePolicy.DISABLED ? AccessState.DISABLED : AccessState.AVAILABLE,
                        DimensionModuleRules.accessClient(installed, NETHER), policy.name());
                assertEquals(AccessState.AVAILABLE, DimensionModuleRules.accessClient(plain, OVERWORLD), policy.name());
                // Only REQUIRED names the missing module: under DISABLED the access state is
                // DISABLED, yet this still returns null.
                assertEquals(policy == ModulePolicy.REQUIRED ? MapModule.NETHER : null, DimensionModuleRules.missingModuleClient(plain, NETHER));
                // The same rule for the other modules.
                assertEquals(policy == ModulePolicy.BUILT_IN, ModuleAccess.isEnabledClient(plain, MapModule.BINDING), policy.name());
                // The binding module follows the same rule as the nether: once installed, it
                // counts as enabled unless its policy is DISABLED.
                assertEquals(policy != ModulePolicy.DISABLED, ModuleAccess.isEnabledClient(installed, MapModule.BINDING), policy.name());
            }
        } finally {
            // The rules are global client state; without this reset, the last policy (REQUIRED)
            // would leak into later tests.
            ClientServerRules.reset();
        }
        // This runs after the reset, so the overworld needing no module doesn't depend on any
        // applied policy.
        assertNull(DimensionModuleRules.requiredModule(OVERWORLD));
    }

    @Test
    void radarsKeepTheHorizontalCircleAndTheVerticalWindowAndSkipHiddenPlayersAndDisabledGroups() {
        // Expected outcome. Alex, at exactly 64 blocks, is shown, so the edge is inside the
        // circle. Bob, at sqrt(46²+46²)≈65.1, is outside it. Cara is 100 blocks up but 30 away
        // horizontally and is shown, so players have no vertical limit. Dan (sneaking), Eve
        // (spectator) and Finn (invisible) are skipped. Gus is invisible but on the viewer's blue
        // team and is shown. The pig and sheep are inside the mob window, the bat and cow outside
        // it, and the zombie needs the hostile radar.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "player_radar built_in", POLICY + "passive_neutral_radar built_in",
                "give mapamundi:world_map", "tp 0 70 0", "team blue",
                // The radius is 4 chunks (the simulation distance): 64 blocks, measured horizontally.
                "join Alex", "as Alex tp 64 70 0", "join Bob", "as Bob tp 46 70 46", "join Cara", "as Cara tp 0 170 -30",
                "join Dan", "as Dan tp -20 70 0", "as Dan sneak on", "join Eve", "as Eve tp 0 70 20", "as Eve spectator on",
                "join Finn", "as Finn tp 20 70 -20", "as Finn invisible on", "join Gus", "as Gus tp -20 70 20", "as Gus invisible on",
                "as Gus team blue",
                // Mob centres from 20 blocks below to 30 above the viewer's centre (70.9); the hostile radar is not installed.
                "spawn pig 0 51 10", "spawn bat 0 50 -10", "spawn sheep 10 100 0", "spawn cow -10 101 0", "spawn wolf 45 70 45",
                "spawn zombie 5 70 5", "use", "wait 15", "screentext");
        // Only the first screentext section is checked, one entry per line, so a name matches only
        // as a whole "[text] name" line.
        List<String> shown = List.of(sections(output, "> screentext").get(0).split("\n"));
        for (String name : List.of("Alex", "Cara", "Gus", "Pig", "Sheep")) {
            assertTrue(shown.contains("[text] " + name), name + " in " + shown);
        }
        for (String name : List.of("Bob", "Dan", "Eve", "Finn", "Bat", "Cow", "Wolf", "Zombie")) {
            assertFalse(shown.contains("[text] " + name), name + " in " + shown);
        }
    }

    @Test
    void boundMapsReturnToTheirSlotThenTheHotbarThenTheOffhandThenTheInventory() {
        // Slot trace. Death one: stone is in slot 0 and the map in 1, so the map returns to 1.
        // Death two: 128 dirt fills slots 0–1, so the map's last slot is taken and it goes to
        // hotbar slot 2. Death three: 576 dirt (nine stacks) fills the hotbar, so it goes to the
        // offhand, slot 40. Death four: the swap puts dirt in the offhand and 64 more refill the
        // hotbar, so it goes to slot 9. Death five: 2304 dirt (36 stacks) fills every slot, so
        // nothing returns.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "binding built_in", "gamerule keepInventory false",
                "give minecraft:stone", "give mapamundi:world_map", "tp 100 70 100", "die", "respawn", "tick 30", "inventory",
                "tp 200 70 100", "die", "respawn", "give minecraft:dirt 128", "tick 30", "inventory",
                "tp 300 70 100", "die", "respawn", "give minecraft:dirt 576", "tick 30", "inventory",
                "tp 400 70 100", "die", "respawn", "give minecraft:dirt 576", "swap", "give minecraft:dirt 64", "tick 30", "inventory",
                "tp 500 70 100", "die", "respawn", "give minecraft:dirt 2304", "swap", "give minecraft:dirt 64", "tick 30", "inventory");
        // For each inventory dump, keeps the slot number of each line that mentions the map,
        // joined as a list string; "[]" means the map was not in the inventory.
        List<String> slots = sections(output, "> inventory").stream().map(section -> section.lines()
                .filter(line -> line.contains("world_map")).map(line -> line.replaceAll("\\[inventory]\\s+(\\d+):.*", "$1")).toList().toString()).toList();
        assertEquals(List.of("[1]", "[2]", "[40]", "[9]", "[]"), slots);
        // Splitting on the message and subtracting one counts its occurrences: the map came back
        // four times, not after the fifth death.
        assertEquals(4, output.split("\\[chat] Bound maps returned to your inventory: 1").length - 1, output);
        // The fifth "tick 30" section (index 4) is where the full inventory is reported.
        assertTrue(sections(output, "> tick 30").get(4).contains("[overlay] Inventory full: free a slot to get your bound map back."), output);
    }

    @Test
    void aPendingDeathIsReadyEightTicksLaterAndWaitsForALivingPlayer() throws IOException {
        String received = "[chat] You got a Last Death Radar. It points to where you died.";
        // First death: 30 ticks pass while dead and nothing arrives until respawn. Second death:
        // respawning at once is too early, 5 ticks is still too early, and 15 more is enough.
        // Third death: the run stops with the death still pending.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "death_radar built_in",
                "give mapamundi:world_map", "die", "tick 30", "respawn",
                "give mapamundi:world_map", "die", "respawn", "tick 5", "tick 15",
                "give mapamundi:world_map", "die");
        assertFalse(sections(output, "> tick 30").get(0).contains(received), output);
        assertTrue(sections(output, "> respawn").get(0).contains(received), output);
        assertFalse(sections(output, "> respawn").get(1).contains(received), output);
        assertFalse(sections(output, "> tick 5").get(0).contains(received), output);
        assertTrue(sections(output, "> tick 15").get(0).contains(received), output);
        // The last death was left pending: saved with a ready time 8 ticks after it (the die action ran one tick).
        long gameTime = number(Files.readString(gameDir.resolve("saves/world/dimensions/minecraft/overworld/level.snbt")), "GameTime");
        long ready = number(Files.readString(gameDir.resolve("saves/world/data/mapamundi/mapamundi_death_radar.snbt")), "ReadyGameTime");
        // The saved game time is one tick past the recorded death, so a ready time 8 ticks after
        // the death equals that time plus 7.
        assertEquals(gameTime + 7, ready);
    }

    /**
     * Returns the first long tagged "key: <n>L" in SNBT text; if the key is absent, the assertion
     * fails and prints the whole file.
     */
    private static long number(String text, String key) {
        Matcher matcher = Pattern.compile(key + ": (-?\\d+)L").matcher(text);
        assertTrue(matcher.find(), text);
        return Long.parseLong(matcher.group(1));
    }
}
