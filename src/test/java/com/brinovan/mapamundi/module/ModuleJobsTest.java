/*
 * Plays each module's effect through HostRun.run and checks what the host prints: screen text,
 * chat, overlay, tooltips, inventories, client fields and a screenshot. The POLICY commands make
 * modules built in, required or disabled before the checks, so only the test about installing
 * needs the table. sections cuts the output into one frame per occurrence of an action, and a
 * frame's index is the order in which that action ran. Two tests call the host twice with the same
 * gameDir, so the second run continues the world and player saved by the first.
 */
package com.brinovan.mapamundi.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The radars, the dimension modules, binding and the death radar, played from the host start. */
class ModuleJobsTest {
    /**
     * Followed by a module id and a policy; the tests use built_in, required and disabled.
     */
    private static final String POLICY = "command /brinovanMap config modulePolicy ";

    @TempDir
    Path gameDir;

    @Test
    void playerRadarShowsNearbyVisiblePlayersAndClearsWhenTheMapIsLost() {
        // Two joined players stand within range of the spawn and a third 300 blocks away. Sneaking
        // and spectating then hide both near players; after that invisibility hides one while the
        // other, no longer sneaking, shows again.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "player_radar built_in", "give mapamundi:world_map",
                "join Alex", "join Bob", "join Cara", "as Alex tp 0 70 20", "as Bob tp 5 70 10", "as Cara tp 300 70 0", "wait 10",
                "screentext", "use", "wait 10", "screentext", "close",
                "as Alex sneak on", "as Bob spectator on", "wait 10", "screentext",
                "as Alex sneak off", "as Bob spectator off", "as Bob invisible on", "wait 10", "screentext",
                "die", "tick 10", "fields com.brinovan.mapamundi.client.radar.ClientPlayerRadarCache");
        // Frame 0 is the minimap with no screen open, frame 1 the opened world map, frames 2 and 3
        // the minimap after each state change.
        List<String> frames = sections(output, "> screentext");
        // The minimap, then the world map: heads with names of the players within range.
        assertTrue(frames.get(0).contains("[text] Alex") && frames.get(0).contains("[text] Bob") && !frames.get(0).contains("Cara"), frames.get(0));
        assertTrue(frames.get(1).contains("[text] World Map") && frames.get(1).contains("[text] Alex") && frames.get(1).contains("[text] Bob")
                && !frames.get(1).contains("Cara"), frames.get(1));
        assertFalse(frames.get(2).contains("Alex") || frames.get(2).contains("Bob"), frames.get(2));
        assertTrue(frames.get(3).contains("[text] Alex") && !frames.get(3).contains("Bob"), frames.get(3));
        // The map dropped at death: the client's radar is emptied.
        assertTrue(output.contains("[fields] radiusBlocks = 0\n[fields] players = []"), output);
    }

    @Test
    void mobRadarShowsBothGroupsAndFollowsMobsAsTheyMoveDieAndLeave() throws IOException {
        // spawn prints the entity id that kill and move take: pig 3, cow 4, zombie 5, as asserted
        // below. The screenshot file is written under gameDir.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "passive_neutral_radar built_in", POLICY + "hostile_radar built_in",
                "give mapamundi:world_map", "spawn pig 0 66 20", "spawn cow 8 66 10", "spawn zombie 5 66 25", "wait 15",
                "screentext", "screenshot mobs.png",
                // The cow dies, the zombie leaves the range, the pig moves past the minimap's name distance.
                "kill 4", "move 5 200 66 0", "move 3 30 66 16", "wait 20", "screentext", "use", "wait 10", "screentext", "close",
                // Away and back: the radar starts over with every mob in range.
                "move 5 5 66 25", "dimension minecraft:the_end", "wait 15", "dimension minecraft:overworld -4 65 16", "wait 15", "screentext");
        assertTrue(output.contains("spawned minecraft:pig with id 3") && output.contains("spawned minecraft:cow with id 4")
                && output.contains("spawned minecraft:zombie with id 5"), output);
        List<String> frames = sections(output, "> screentext");
        assertTrue(frames.get(0).contains("[text] Pig") && frames.get(0).contains("[text] Cow") && frames.get(0).contains("[text] Zombie"), frames.get(0));
        BufferedImage mobs = ImageIO.read(gameDir.resolve("mobs.png").toFile());
        // The image must contain at least one pixel exactly equal to each listed ARGB value, alpha
        // included.
        assertTrue(count(mobs, 0xFFFF3A32) > 0 && count(mobs, 0xFF5A0804) > 0, "a hostile point");
        assertTrue(count(mobs, 0xFF4A4A4A) > 0, "a passive point");
        // Frame 1 is the minimap after the changes: the cow is dead, the zombie is out of range
        // and the pig is no longer named there; frame 2, the world map, still names the pig.
        assertFalse(frames.get(1).contains("Pig") || frames.get(1).contains("Cow") || frames.get(1).contains("Zombie"), frames.get(1));
        assertTrue(frames.get(2).contains("[text] Pig") && !frames.get(2).contains("Cow") && !frames.get(2).contains("Zombie"), frames.get(2));
        // Frame 3 comes after a trip to the End and back, with the zombie moved near the spawn
        // again while the cow stays dead.
        assertTrue(frames.get(3).contains("[text] Zombie") && !frames.get(3).contains("Cow"), frames.get(3));
    }

    @Test
    void dimensionModulesRefuseAllowOrNeedTheModuleAndWarn() throws IOException {
        // The End is disabled before the player goes there, then made built in; the Nether's
        // policy is never changed, and there the map asks for the module. The final mouse click on
        // the open map leads to the overlay line about waypoints checked below.
        String first = HostRun.run(gameDir, "play", "op", POLICY + "player_radar built_in", POLICY + "end disabled",
                "give mapamundi:world_map", "give mapamundi:module_nether", "give mapamundi:mapamundi_table", "join Alex", "hud off",
                "dimension minecraft:the_end", "use", "tick 2", "screentext", "close",
                POLICY + "end built_in", "tick 2", "use", "tick 2", "screentext", "close",
                "dimension minecraft:the_nether", "as Alex dimension minecraft:the_nether", "tick 40", "use", "wait 10", "screentext",
                "mouse 1 240 130", "close");
        List<String> frames = sections(first, "> screentext");
        // The chat warning comes with the dimension change itself, while frame 0 is the map opened
        // in the End.
        assertTrue(sections(first, "> dimension minecraft:the_end").get(0).contains("[chat] The world map is disabled in this dimension."), first);
        assertTrue(frames.get(0).contains("[text] The world map is disabled in this dimension."), frames.get(0));
        assertFalse(frames.get(1).contains("disabled") || frames.get(1).contains("Install"), frames.get(1));
        assertTrue(sections(first, "> dimension minecraft:the_nether").get(0).contains(
                "[chat] Your map needs a Nether Module to work in this dimension."), first);
        // Frame 2, the Nether map without the module, shows the install hint and no other player.
        assertTrue(frames.get(2).contains("[text] Install a Nether Module on this map to map this dimension.") && !frames.get(2).contains("Alex"),
                frames.get(2));
        assertTrue(first.contains("[overlay] You can't place waypoints in this dimension with this map."), first);
        // No Nether tiles may be stored for map 1 while it lacks the module.
        Path netherTiles = gameDir.resolve("saves/world/mapamundi/v3/map_1/minecraft_the_nether");
        assertFalse(Files.exists(netherTiles));

        // Login brings the warning; with the module installed at the table the Nether map works.
        String second = HostRun.run(gameDir, "play", "join Alex", "as Alex dimension minecraft:the_nether",
                "dimension minecraft:overworld -4 65 16", "select 2", "useon -4 64 18", "select 0", "useon -4 65 18",
                "shift 29", "shift 30", "tick 1", "button +", "close", "dimension minecraft:the_nether", "tick 40", "use", "wait 10", "screentext");
        assertTrue(sections(second, "> play").get(0).contains("[chat] Your map needs a Nether Module to work in this dimension."), second);
        // With the module installed, entering the Nether brings no chat message at all.
        assertFalse(sections(second, "> dimension minecraft:the_nether").get(0).contains("[chat]"), second);
        String shown = sections(second, "> screentext").get(0);
        assertTrue(shown.contains("[text] Alex") && !shown.contains("Install"), shown);
        assertTrue(Files.isDirectory(netherTiles));
    }

    @Test
    void boundMapsStayOutOfTheDropsAndComeBackAfterRespawnAndAfterALogout() {
        // The map lands in hotbar slot 1 behind the two stones; dying with keepInventory off
        // empties the inventory, so the first dump is only its header line.
        String first = HostRun.run(gameDir, "play", "op", POLICY + "binding built_in", "gamerule keepInventory false",
                "give minecraft:stone 2", "give mapamundi:world_map", "tp 40 70 40", "die", "inventory", "respawn", "tick 30", "inventory",
                // Back at the place of death the stone is picked up again, the map is not: it never dropped.
                "tp 40 70 40", "tick 60", "inventory", "die");
        List<String> inventories = sections(first, "> inventory");
        assertEquals("[inventory] Dev (selected 0)\n", inventories.get(0));
        assertTrue(first.contains("[chat] Bound maps returned to your inventory: 1"), first);
        // After respawn the bound map is back in hotbar slot 1.
        assertTrue(inventories.get(1).contains("[inventory]   1: 1 x mapamundi:world_map (World Map) {MapamundiId: 1L"), inventories.get(1));
        // Splitting on world_map gives two parts only when it appears once, so no dropped copy was
        // picked up beside the stone.
        assertTrue(inventories.get(2).contains("2 x minecraft:stone") && inventories.get(2).split("world_map").length == 2, inventories.get(2));

        // The first run ended with a death, so this run respawns right after play and must still
        // return the bound map.
        String second = HostRun.run(gameDir, "play", "respawn", "tick 30", "inventory");
        assertTrue(second.contains("[chat] Bound maps returned to your inventory: 1"), second);
        assertTrue(second.contains("[inventory]   1: 1 x mapamundi:world_map (World Map) {MapamundiId: 1L"), second);
    }

    @Test
    void deathRadarMarksALastDeathWaypointOrGivesARadarItemThatPointsAndIsUsedUp() throws IOException {
        // With binding built in, the first death adds a waypoint at 40 70 40. Under binding
        // required the map carries no binding module, so the death in the Nether at 10 40 10 gives
        // a radar item.
        String output = HostRun.run(gameDir, "play", "op", POLICY + "death_radar built_in", POLICY + "binding built_in",
                "gamerule keepInventory false", "give mapamundi:world_map", "tp 40 70 40", "die", "respawn", "tick 30", "screentext",
                // Without binding the death radar gives an item instead.
                POLICY + "binding required", "tick 2", "dimension minecraft:the_nether 10 40 10", "die", "respawn", "tick 30",
                "inventory", "tooltip", "screentext", "dimension minecraft:the_nether 10 75 10", "tick 2", "screentext",
                "tp 10 40 16", "tick 2", "screentext", "tp 10 40 12", "tick 10", "inventory");
        assertTrue(output.contains("[chat] Last Death waypoint added to your map and set as your destination."), output);
        String waypoints = Files.readString(gameDir.resolve("saves/world/data/mapamundi/mapamundi_waypoints_v1.snbt"));
        assertTrue(waypoints.contains("Name: \"Last Death\"") && waypoints.contains("X: 40,") && waypoints.contains("Y: 70,")
                && waypoints.contains("Z: 40,"), waypoints);
        List<String> frames = sections(output, "> screentext");
        // Frame 0, after the first respawn, gives the distance to the Last Death waypoint.
        assertTrue(frames.get(0).contains("[text] Last Death · 50 blocks"), frames.get(0));

        assertTrue(output.contains("[chat] You got a Last Death Radar. It points to where you died."), output);
        assertTrue(sections(output, "> inventory").get(0).contains("mapamundi:last_death_radar"), output);
        assertTrue(output.contains("[tooltip] Death point: 10, 40, 10\n[tooltip] minecraft:the_nether"), output);
        // Frame 1 is right after the second respawn, outside the Nether; frame 2, at 10 75 10 in
        // the Nether, is above the death point and reports another layer; frame 3, at 10 40 16, is
        // 6 blocks along Z from 10 40 10.
        assertTrue(frames.get(1).contains("[text] Last Death · In another dimension"), frames.get(1));
        assertTrue(frames.get(2).contains("[text] Last Death · On another layer"), frames.get(2));
        assertTrue(frames.get(3).contains("[text] Last Death · 6 blocks"), frames.get(3));
        // At 10 40 12, 2 blocks away, the point counts as reached and the radar is used up, so the
        // second inventory no longer lists it.
        assertTrue(output.contains("[overlay] You reached your last death point. The radar is used up."), output);
        assertFalse(sections(output, "> inventory").get(1).contains("last_death_radar"), output);
    }

    /** The output after each occurrence of the action, up to the next action. */
    static List<String> sections(String output, String action) {
        // Unlike the table test's section, this returns every occurrence, leaves the echo line out
        // and needs the whole line to equal action, which therefore includes the "> " prefix.
        List<String> sections = new ArrayList<>();
        StringBuilder current = null;
        for (String line : output.split("\n")) {
            if (line.startsWith("> ")) {
                if (current != null) {
                    sections.add(current.toString());
                }
                // Each echo line closes the open section; a new one starts only when the echo
                // equals action, and lines are skipped until the next match.
                current = line.equals(action) ? new StringBuilder() : null;
            } else if (current != null) {
                current.append(line).append('\n');
            }
        }
        // The last open section runs to the end of the output.
        if (current != null) {
            sections.add(current.toString());
        }
        return sections;
    }

    /**
     * getRGB gives each pixel in ARGB form, so a match needs alpha and colour to be equal.
     */
    private static int count(BufferedImage image, int argb) {
        int found = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                found += image.getRGB(x, y) == argb ? 1 : 0;
            }
        }
        return found;
    }
}
