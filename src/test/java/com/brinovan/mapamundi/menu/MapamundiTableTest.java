/*
 * Plays the mapping table end to end through HostRun.run, which runs a game in the temporary
 * gameDir, performs the listed actions in order and returns their printed output, with each action
 * echoed as a "> action" line. Every test goes through atTable, so the table is already placed and
 * open before the test's own actions run. Results are read back with section, which cuts one
 * action's lines out of that output, and some tests also inspect files under the saved world
 * through world and regionFiles. A few tests write world data files before the run and then expect
 * the game to use them, as with seeded waypoints and explored-chunk counts.
 */
package com.brinovan.mapamundi.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mapamundi table played through the host: placed from its item, opened by a right click, driven by its
 * buttons and slots. Menu slots 0-1 are the table's, 29-37 the hotbar (items given after placing the table
 * start at hotbar slot 0, menu slot 29).
 */
class MapamundiTableTest {
    /**
     * Prefixes of a world map item as the menu and inventory dumps print it, left open before the
     * closing brace so a test can append either "}" or ", MapamundiModules: n}". Ids count up from
     * 1 as maps are given, so the map made by a copy or merge after two given maps is id 3.
     */
    private static final String MAP_1 = "(World Map) {MapamundiId: 1L, MapamundiDataVersion: 3";
    private static final String MAP_2 = "(World Map) {MapamundiId: 2L, MapamundiDataVersion: 3";
    private static final String MAP_3 = "(World Map) {MapamundiId: 3L, MapamundiDataVersion: 3";

    /**
     * A fresh directory for each test; the world is saved beneath it at saves/world, which world()
     * resolves against.
     */
    @TempDir
    Path gameDir;

    /** Starts the world, places a table from its item at the spawn and opens it, then plays the actions. */
    private String atTable(String... actions) {
        // The table item goes to hotbar slot 0 and is used on the block at y 64 to place it, then
        // on the placed table at y 65 to open it; the item is used up, so items given later start
        // again at hotbar slot 0.
        List<String> all = new ArrayList<>(List.of("play", "give mapamundi:mapamundi_table", "select 0",
                "useon -4 64 16", "useon -4 65 16"));
        all.addAll(List.of(actions));
        return HostRun.run(gameDir, all.toArray(String[]::new));
    }

    /**
     * Resolves a path inside the saved world, so tests can seed files before the run and read them
     * after it.
     */
    private Path world(String path) {
        return gameDir.resolve("saves/world").resolve(path);
    }

    @Test
    void copyChargesItsCostsConsumesTheSecondMapAndCarriesStorageWaypointsAndTargetModules() throws IOException {
        Files.createDirectories(world("data/mapamundi"));
        // One waypoint on map 1, seeded before the run; with NextId 2 the waypoint copied by the
        // table is expected to get id 2, as checked below.
        Files.writeString(world("data/mapamundi/mapamundi_waypoints_v1.snbt"), "{NextId: 2L, Waypoints: [{WaypointId: 1L, MapId: 1L, "
                + "Owner: [I; 1442020639, -729598296, -1820761073, -451235928], Name: \"Home\", Dimension: \"minecraft:overworld\", "
                + "Layer: 0, X: 10, Y: 64, Z: 20, Icon: \"house\"}]}");
        // Given items fill the hotbar in order: maps at menu slots 29 and 30, the radar at 31,
        // then paper, ink and banners at 32 to 34. Map 2 enters slot 0 and gets the radar, shift 0
        // sends it to slot 37, map 1 takes slot 0 and map 2 comes back into slot 1; the toggle
        // then turns waypoints on.
        String output = atTable("give mapamundi:world_map 2", "give mapamundi:module_hostile_radar", "give paper 10",
                "give ink_sac 10", "give white_banner 2", "tick 40",
                // the target map gets a module first; then map 1 is the source and map 2 the target
                "shift 30", "shift 31", "tick", "button +", "shift 0", "shift 29", "shift 37", "tick",
                "button Waypoints: No", "screentext", "button Copy", "wait 40", "screentext", "menu");
        assertTrue(output.contains("[screen] MapamundiTableScreen \"Mapping Table\""), output);
        // The screen text taken before Copy, with waypoints on: the banner cost lines show x1,
        // matching the single seeded waypoint on the source map.
        String before = section(output, "screentext");
        assertTrue(before.contains("[text] Waypoint Cost\n[text] You Have\n[text] x1\n"), before);
        // Only output after the Copy echo counts, so the chat line and finish text cannot come
        // from an earlier frame.
        String after = output.substring(output.indexOf("> button Copy"));
        assertTrue(after.contains("[chat] Map copied.\n") && after.contains("[text] Copy finished\n"), output);
        String menu = section(output, "menu");
        // Copy keeps source map 1 in slot 0 and turns slot 1 into a new map 3 that keeps map 2's
        // module mask 2, the hostile radar bit; map 2 itself is gone.
        assertTrue(menu.contains("[menu] 0: 1 x mapamundi:world_map " + MAP_1 + "}\n")
                && menu.contains("[menu] 1: 1 x mapamundi:world_map " + MAP_3 + ", MapamundiModules: 2}\n")
                && !menu.contains(MAP_2), menu);
        // From stacks of 10, 10 and 2, one paper, one ink and one banner are charged: 9, 9 and 1
        // remain.
        assertTrue(menu.contains("9 x minecraft:paper") && menu.contains("9 x minecraft:ink_sac")
                && menu.contains("1 x minecraft:white_banner"), menu);

        // The non-empty check keeps the comparison below from passing on two maps with no storage
        // at all.
        Set<Path> source = regionFiles(world("mapamundi/v3/map_1"));
        assertFalse(source.isEmpty());
        assertEquals(source, regionFiles(world("mapamundi/v3/map_3")));
        for (Path region : source) {
            // Files.mismatch returns -1 only when both files have the same bytes, so every region
            // of map 1 must exist unchanged under map 3.
            assertEquals(-1L, Files.mismatch(world("mapamundi/v3/map_1").resolve(region), world("mapamundi/v3/map_3").resolve(region)));
        }
        // Whitespace is collapsed so the checks hold however the file is laid out. Splitting on
        // the name yields three parts exactly when "Home" appears twice: the original on map 1 and
        // its copy, id 2, on map 3.
        String waypoints = Files.readString(world("data/mapamundi/mapamundi_waypoints_v1.snbt")).replaceAll("\\s+", " ");
        assertTrue(waypoints.contains("WaypointId: 1L, MapId: 1L,") && waypoints.contains("WaypointId: 2L, MapId: 3L,")
                && waypoints.split("Name: \"Home\"").length == 3, waypoints);
    }

    @Test
    void mergeConsumesBothMapsIntoANewOneWithMergedStorageAndEveryModule() throws IOException {
        // Maps sit at 29 and 30, the radars at 31 and 32, paper at 33; selecting hotbar slot 4
        // before useon reopens the table after the teleports closed it. Map 1 gets the hostile
        // radar in slot 0 and is parked at 37, map 2 takes slot 0 and gets the player radar, then
        // shift 37 puts map 1 into slot 1.
        String output = atTable("give mapamundi:world_map 2", "give mapamundi:module_hostile_radar", "give mapamundi:module_player_radar",
                "give paper 10", "give ink_sac 10",
                // map 1 explores the spawn, map 2 a place far away (the table closes), then back to the table; each map gets one module
                "wait 20", "tp 600 120 600", "select 1", "wait 30", "tp -4 65 16", "select 4", "useon -4 65 16",
                "shift 29", "shift 31", "tick", "button +", "shift 0", "shift 30", "shift 32", "tick", "button +", "shift 37", "tick",
                "button Merge", "wait 40", "screentext", "menu");
        assertTrue(output.contains("[chat] Maps merged.\n") && section(output, "screentext").contains("[text] Merge finished\n"), output);
        String menu = section(output, "menu");
        // The merged map 3 carries mask 6, the hostile radar bit 2 plus the player radar bit 4;
        // neither input map is left and one of the 10 papers is charged.
        assertTrue(menu.contains("[menu] 0: 1 x mapamundi:world_map " + MAP_3 + ", MapamundiModules: 6}\n")
                && !menu.contains(MAP_1) && !menu.contains(MAP_2) && menu.contains("9 x minecraft:paper"), menu);
        Set<Path> merged = regionFiles(world("mapamundi/v3/map_3"));
        Set<Path> first = regionFiles(world("mapamundi/v3/map_1"));
        Set<Path> second = regionFiles(world("mapamundi/v3/map_2"));
        // The two maps must hold different regions, or the containsAll checks below would prove
        // nothing about merging.
        assertTrue(!first.isEmpty() && !second.isEmpty() && !first.equals(second), first + " " + second);
        assertTrue(merged.containsAll(first) && merged.containsAll(second), merged.toString());
    }

    @Test
    void fuelInTheSecondSlotAdds32ChunksPerItemWhileExplorationIsLimited() {
        // Paper exploration is switched on by command before any item goes in. The map enters slot
        // 0 and the three papers slot 1; afterwards shift 0 sends the map to slot 37 and shift 37
        // puts it back, and the last screentext shows its count after fueling.
        String output = atTable("op", "command /brinovanMap config explorationMode PAPER", "give mapamundi:world_map", "give paper 3",
                "shift 29", "tick", "screentext", "shift 30", "tick", "widgets", "button Add Paper", "screentext", "menu",
                "shift 0", "shift 37", "tick", "screentext");
        // The widget line gives the button's x,y position then its width x height.
        assertTrue(output.contains("[widgets]   \"Add Paper\" at 246,83 108x18\n"), output);
        assertTrue(output.contains("> button Add Paper\n> screentext\n") && output.contains("[text] Fuel added\n"), output);
        // All three papers are used up: none is left anywhere in the menu.
        assertFalse(section(output, "menu").contains("minecraft:paper"), output);
        // The first match is the chunk count shown before fueling and the next one must be 96
        // higher, 3 papers at 32 chunks each.
        Matcher left = Pattern.compile("\\[text\\] Exploration left: (\\d+) chunks\n").matcher(output);
        assertTrue(left.find(), output);
        int before = Integer.parseInt(left.group(1));
        assertTrue(left.find(), output);
        assertEquals(before + 3 * 32, Integer.parseInt(left.group(1)), output);
    }

    @Test
    void aRequiredModuleIsInstalledWhileDisabledBuiltInAndDuplicateModulesAreRefused() {
        // The map is clicked into slot 0 and a hostile radar into slot 1 before the first press;
        // every later press follows a swap of what sits in slot 1, and the two console commands
        // change the policy of the module waiting there.
        String output = atTable("give mapamundi:world_map", "give mapamundi:module_hostile_radar 2", "give mapamundi:module_player_radar",
                "give mapamundi:module_binding", "slot 29", "slot 0", "slot 30", "slot 1", "tick", "button +", "screentext",
                // a second hostile radar swapped in before the screen's next tick
                "slot 1", "slot 31", "slot 1", "tick", "slot 1", "slot 31", "slot 1", "button +", "screentext",
                // the rule changes from the console while the module sits in the table
                "slot 1", "slot 31", "slot 1", "tick", "console brinovanMap config modulePolicy player_radar disabled", "button +", "screentext",
                "slot 1", "slot 32", "slot 1", "tick", "console brinovanMap config modulePolicy binding built_in", "button +", "screentext",
                "menu");
        // Only install status lines are kept, in output order, so the list proves each of the four
        // presses printed exactly one status, in this sequence.
        List<String> statuses = output.lines().filter(line -> line.startsWith("[text] Module ") || line.startsWith("[text] This module")).toList();
        assertEquals(List.of("[text] Module installed", "[text] Module already installed", "[text] This module is disabled",
                "[text] This module is built in"), statuses, output);
        String menu = section(output, "menu");
        // Only the first radar reached the map (mask 2). The binding module refused as built in is
        // still in slot 1, and one hostile radar and the refused player radar remain in the menu.
        assertTrue(menu.contains("[menu] 0: 1 x mapamundi:world_map " + MAP_1 + ", MapamundiModules: 2}\n")
                && menu.contains("[menu] 1: 1 x mapamundi:module_binding") && menu.contains("1 x mapamundi:module_hostile_radar")
                && menu.contains("1 x mapamundi:module_player_radar"), menu);
    }

    @Test
    void clearingModulesRemovesTheBitsAndGivesBackOneModulePerBit() {
        // Both radars are installed on map 1 one after the other, which the menu dump shows as
        // mask 6, before × is pressed.
        String output = atTable("give mapamundi:world_map", "give mapamundi:module_hostile_radar", "give mapamundi:module_player_radar",
                "shift 29", "shift 30", "tick", "button +", "shift 31", "tick", "button +", "menu", "button \u00d7", "screentext", "widgets",
                "inventory");
        assertTrue(section(output, "menu").contains("[menu] 0: 1 x mapamundi:world_map " + MAP_1 + ", MapamundiModules: 6}\n"), output);
        assertTrue(section(output, "screentext").contains("[text] Modules removed\n"), output);
        // With no bits left on the map the × button is listed as inactive.
        assertTrue(output.contains("[widgets]   \"\u00d7\" at 320,32 18x18 (inactive)\n"), output);
        String inventory = section(output, "inventory");
        // One module of each installed kind is back in the player inventory; the map stays in the
        // table, so no world map shows there.
        assertTrue(inventory.contains("1 x mapamundi:module_hostile_radar") && inventory.contains("1 x mapamundi:module_player_radar")
                && !inventory.contains("world_map"), inventory);
    }

    @Test
    void shiftClicksRouteItemsTheWaypointToggleFlipsAndClosingReturnsTheItems() {
        // Items start at 29 to 33. Shifting sends the binding module to slot 1 and map 1 to slot
        // 0; paper, stone and map 2 find no table slot and stay put. Shifting the module out then
        // lets map 2 into slot 1.
        String output = atTable("give mapamundi:world_map 2", "give mapamundi:module_binding", "give paper", "give stone",
                "shift 31", "shift 32", "shift 33", "shift 29", "shift 30", "tick", "menu",
                "shift 1", "shift 30", "button Waypoints: No", "widgets", "close", "inventory");
        String menu = section(output, "menu");
        assertTrue(menu.contains("[menu] 0: 1 x mapamundi:world_map " + MAP_1 + "}\n") && menu.contains("[menu] 1: 1 x mapamundi:module_binding")
                && menu.contains("[menu] 30: 1 x mapamundi:world_map " + MAP_2 + "}\n") && menu.contains("[menu] 32: 1 x minecraft:paper")
                && menu.contains("[menu] 33: 1 x minecraft:stone"), menu);
        // The label shows the new state after one press, so the toggle started at No.
        assertTrue(output.contains("[widgets]   \"Waypoints: Yes\" at 138,62 204x18\n"), output);
        String inventory = section(output, "inventory");
        // After close every item, both maps included, is back in the player inventory.
        for (String item : new String[] {MAP_1, MAP_2, "mapamundi:module_binding", "minecraft:paper", "minecraft:stone"}) {
            assertTrue(inventory.contains(item), item + "\n" + inventory);
        }
    }

    @Test
    void aFailedCopyOrMergeRefundsTheMapsAndMaterials() throws IOException {
        // A region file holding text instead of map data is planted in map 1's overworld storage,
        // so that both operations on map 1 fail.
        Path layer = world("mapamundi/v3/map_1/minecraft_overworld/layer_0");
        Files.createDirectories(layer);
        Files.writeString(layer.resolve("r.9.9.mwm"), "damaged");
        String output = atTable("give mapamundi:world_map 2", "give paper 5", "give ink_sac 5", "shift 29", "shift 30", "tick",
                "button Copy", "wait 40", "screentext", "menu", "shift 29", "tick", "button Merge", "wait 40", "inventory");
        // Split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of failure messages even when one ends the output: one for Copy and one for
        // Merge.
        assertEquals(2, output.split("\\[chat\\] The Mapping Table failed. Your items were returned.\n", -1).length - 1, output);
        assertTrue(section(output, "screentext").contains("[text] Failed. Your items were returned.\n"), output);
        String menu = section(output, "menu");
        // After the failed copy map 1 is still in slot 0, map 2 is back at menu slot 29 and all 5
        // paper and ink remain; shift 29 then puts map 2 back in for the merge.
        assertTrue(menu.contains("[menu] 0: 1 x mapamundi:world_map " + MAP_1 + "}\n") && menu.contains("[menu] 29: 1 x mapamundi:world_map " + MAP_2)
                && menu.contains("5 x minecraft:paper") && menu.contains("5 x minecraft:ink_sac"), menu);
        String inventory = section(output, "inventory");
        // The failed merge returns everything too, so the inventory ends with both maps and the
        // full stacks.
        assertTrue(inventory.contains(MAP_1) && inventory.contains(MAP_2) && inventory.contains("5 x minecraft:paper")
                && inventory.contains("5 x minecraft:ink_sac"), inventory);
    }

    @Test
    void paperAndInkCostOnePlusFivePerThousandExploredChunksUpToTheCaps() throws IOException {
        Files.createDirectories(world("data/mapamundi"));
        // Explored-chunk counts seeded per map: 2500, 500 and 26000 for maps 1 to 3, which the
        // cost lines are worked from.
        Files.writeString(world("data/mapamundi/mapamundi_v3_stats.snbt"), "{Entries: ["
                + "{MapId: 1L, Dimension: \"minecraft:overworld\", Layer: 0, Pixels: 0L, Tiles: 2500, LegacyMigrated: 1b},"
                + "{MapId: 2L, Dimension: \"minecraft:overworld\", Layer: 0, Pixels: 0L, Tiles: 500, LegacyMigrated: 1b},"
                + "{MapId: 3L, Dimension: \"minecraft:overworld\", Layer: 0, Pixels: 0L, Tiles: 26000, LegacyMigrated: 1b}]}");
        // Maps 1 and 2 go to slots 0 and 1 for the first frame; cursor clicks then put map 3 in
        // slot 0 with map 1 parked at 29, and later swap them back, so Copy runs with map 1 as
        // source.
        String output = atTable("give mapamundi:world_map 3", "give paper 64", "give ink_sac 64", "shift 29", "shift 30", "tick", "screentext",
                "slot 0", "slot 29", "slot 31", "slot 0", "tick", "screentext", "slot 0", "slot 31", "slot 29", "slot 0", "tick",
                "button Copy", "inventory");
        // copy: 2500 chunks -> 11; merge: 3000 -> 16; from the 26000-chunk map: copy capped at 64, merge 26500 capped at 128
        String[] frames = output.split("> screentext\n");
        // Costs count whole thousands: 1 + 5 × 2 = 11 for copying 2500 and 1 + 5 × 3 = 16 for
        // merging 3000. With map 3 both give 1 + 5 × 26 = 131, cut to 64 for a copy and 128 for a
        // merge; frames[0] is everything before the first screentext.
        assertTrue(frames[1].contains("[text] Copy Cost\n[text] Merge Cost\n[text] x11\n[text] x11\n[text] x16\n[text] x16\n"), frames[1]);
        assertTrue(frames[2].contains("[text] Copy Cost\n[text] Merge Cost\n[text] x64\n[text] x64\n[text] x128\n[text] x128\n"), frames[2]);
        String inventory = section(output, "inventory");
        // Copying map 1 charges 11 of each 64-stack, leaving 53.
        assertTrue(inventory.contains("53 x minecraft:paper") && inventory.contains("53 x minecraft:ink_sac"), inventory);
    }

    @Test
    void theSlotsTakeOnlyWhatTheRulesAllow() {
        // Each picked item is tried on slot 0 and slot 1 and then clicked back into its own hotbar
        // slot. Only the map, picked last, is left in a table slot: slot 1.
        String output = atTable("op", "command /brinovanMap config modulePolicy hostile_radar disabled", "give mapamundi:world_map",
                "give paper", "give mapamundi:module_binding", "give mapamundi:module_hostile_radar",
                // paper: neither slot while exploration is unlimited; a disabled module: refused; binding: not the map slot
                "slot 30", "slot 0", "slot 1", "slot 30", "slot 32", "slot 1", "slot 32", "slot 31", "slot 0", "slot 31",
                "slot 29", "slot 1", "tick", "menu",
                "command /brinovanMap config explorationMode PAPER", "slot 1", "slot 29", "slot 30", "slot 1", "tick", "menu");
        String[] menus = output.split("> menu\n");
        // The first dump: the map sits in slot 1, slot 0 is empty, and paper, binding and the
        // disabled radar are still in the hotbar.
        assertTrue(menus[1].contains("[menu] 1: 1 x mapamundi:world_map " + MAP_1 + "}\n") && menus[1].contains("[menu] 30: 1 x minecraft:paper")
                && menus[1].contains("[menu] 31: 1 x mapamundi:module_binding") && menus[1].contains("[menu] 32: 1 x mapamundi:module_hostile_radar")
                && !menus[1].contains("[menu] 0:"), menus[1]);
        // With paper exploration on, the map goes back to hotbar slot 0 and paper is accepted in
        // slot 1.
        assertTrue(menus[2].contains("[menu] 1: 1 x minecraft:paper") && menus[2].contains("[menu] 29: 1 x mapamundi:world_map")
                && menus[2].contains("[menu] 31: 1 x mapamundi:module_binding") && !menus[2].contains("[menu] 0:"), menus[2]);
    }

    /** The output of one action: from its echo to the next action's. */
    private static String section(String output, String action) {
        // Only the first occurrence of the action is used, and the section starts at its echo
        // line.
        int start = output.indexOf("> " + action + "\n");
        assertTrue(start >= 0, "no action " + action + "\n" + output);
        // The search starts two characters in, past this echo's "> ", and finds the newline before
        // the next echo; with no later echo the section runs to the end of output.
        int end = output.indexOf("\n> ", start + 2);
        // end + 1 keeps that newline, so a section ends with a line break, as the expected strings
        // assume.
        return output.substring(start, end < 0 ? output.length() : end + 1);
    }

    private static Set<Path> regionFiles(Path map) throws IOException {
        // A map that never stored anything has no directory, so it yields an empty set instead of
        // an exception from walk.
        if (!Files.isDirectory(map)) {
            return Set.of();
        }
        // Paths are made relative to the map directory so two maps can be compared as sets;
        // try-with-resources closes the stream, which holds directory handles.
        try (Stream<Path> files = Files.walk(map)) {
            return files.filter(file -> file.toString().endsWith(".mwm")).map(map::relativize).collect(Collectors.toSet());
        }
    }
}
