/*
 * Plays waypoint scenarios through HostRun, which runs the scripted actions in gameDir and returns
 * a transcript with each action echoed as a "> " line and screens, texts, overlays and server
 * events as tagged lines. The tests slice that transcript with section and count, and check the
 * waypoint save, destination JSON and screenshots the run leaves in gameDir. A test that calls run
 * twice reuses the same world, which is how restart and clearing are checked. Waypoints made at
 * MENU_AT_SPOT land at 76, 65, 68: the current-position entry records the player at -4, 65, 16,
 * and the spot's 20 and 13 pixels from the centre add 80 and 52 blocks.
 */
package com.brinovan.mapamundi.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waypoints played through the host (GUI 480x270). The world map is centred on the player at about (240, 127) and
 * shows 4 blocks a pixel; a right click (mouse 1) opens its context menu at the cursor and a left click (mouse 0) picks
 * a row (19 px each, 2 px padding). A waypoint made at the cursor is drawn where the menu was opened.
 */
class WaypointJobsTest {
    /** The context menu opened at (260, 140): rows create surface/underground/current, or edit/delete/destination. */
    private static final String MENU_AT_SPOT = "mouse 1 260 140";
    /**
     * Ten pixels inside the menu; with rows starting 2 px below 140 and 19 px tall, y 150, 170 and
     * 190 fall in rows 1, 2 and 3.
     */
    private static final String ROW_1 = "mouse 0 270 150";
    private static final String ROW_2 = "mouse 0 270 170";
    private static final String ROW_3 = "mouse 0 270 190";
    /** The first row of the waypoint manager's list. */
    private static final String FIRST_ROW = "mouse 0 100 60";
    /**
     * Exact opaque ARGB of the destination frame, matched pixel by pixel in screenshots.
     */
    private static final int DESTINATION_FRAME = 0xFFFFD966;

    /**
     * One folder per test, so both runs in a test share a world while the tests stay apart.
     */
    @TempDir
    Path gameDir;

    @Test
    void createFromEachContextMenuEntryWithTheEditorsErrorAndTheServersRefusal() throws IOException {
        // Picks 9 and 50 px below their menus hit rows 1 and 3; 160, 116 focuses a coordinate
        // field of the third editor, which gets an invalid x and then saves after key 259, which
        // name() repeats to clear a field.
        String output = run("play", "op", "give mapamundi:world_map", "use",
                // The surface entry needs the explored height: the map data arrives with the periodic refresh.
                "wait 120", "mouse 1 241 128", "mouse 0 251 137", "button Save",
                MENU_AT_SPOT, ROW_2, name("Cave"), "button Save",
                "mouse 1 200 100", "mouse 0 210 150", "mouse 0 160 116", "type x", "button Save", "screentext",
                "mouse 0 160 116", "press 259", "button Save", "tick", "screentext",
                "command /brinovanMap config explorationMode paper",
                "mouse 1 400 200", "mouse 0 310 230", "button Save", "tick");
        // Four editors: surface, underground, current position, and the one opened in paper mode,
        // whose Save the server refuses.
        assertEquals(4, count(output, "[screen] WaypointEditorScreen \"New Waypoint\"\n"), output);
        // Between typing x and the correction, the editor shows the error and stays open instead
        // of returning to the world map.
        String invalid = section(output, "> type x", "> press 259");
        assertTrue(invalid.contains("[text] Coordinates must be whole numbers.\n")
                && !invalid.contains("[screen] WorldMapScreen"), invalid);
        // The three waypoints reach the map's holder: the world map draws their names.
        String drawn = section(output, "> tick\n> screentext", "> command");
        assertTrue(count(drawn, "[text] Waypoint\n") == 2 && drawn.contains("[text] Cave\n"), drawn);
        assertTrue(section(output, "> mouse 0 310 230", "[server] stopping")
                .contains("[overlay] You can only place waypoints in explored areas.\n"), output);

        // Three ids show that the refused fourth waypoint was never saved.
        String saved = waypointFile();
        assertEquals(3, count(saved, "WaypointId:"), saved);
        assertEquals(2, count(saved, "Name: \"Waypoint\""), saved);
        assertTrue(saved.contains("Name: \"Cave\"") && saved.contains("Dimension: \"minecraft:overworld\""), saved);
    }

    @Test
    void editAndDeleteFromTheManagerAndFromTheContextMenu() throws IOException {
        String output = run("play", "give mapamundi:world_map", "use",
                MENU_AT_SPOT, ROW_2, name("Zed"), "button Save",
                "mouse 1 200 100", "mouse 0 210 150", name("alpha"), "button Save",
                "button Waypoints", "tick", "screentext",
                FIRST_ROW, "button Edit", name("Mid"), "button Save", "tick", "screentext",
                FIRST_ROW, "button Delete", "tick", "screentext", "button Done",
                MENU_AT_SPOT, ROW_1, name("Yak"), "mouse 0 264 160", "button Save", "tick", "screentext",
                MENU_AT_SPOT, ROW_2, "tick", "button Waypoints", "tick", "screentext");
        // alpha, made at the current position, is listed before Zed, each with its coordinates.
        assertTrue(output.contains("[text] alpha\n[text] -4, 65, 16 · minecraft:overworld · Layer 0\n"
                + "[text] Zed\n[text] 76, 65, 68 · minecraft:overworld · Layer 0\n"), output);
        // One edit comes from the manager and one from the map's context menu.
        assertEquals(2, count(output, "[screen] WaypointEditorScreen \"Edit Waypoint\"\n"), output);
        assertTrue(output.contains("[text] Mid\n[text] -4, 65, 16 · minecraft:overworld · Layer 0\n[text] Zed\n"), output);
        String afterDelete = section(output, "> button Delete", "> button Done");
        assertTrue(afterDelete.contains("[text] Zed\n") && !afterDelete.contains("[text] Mid\n"), afterDelete);
        // After the edit on the map, the waypoint at the spot is drawn as Yak and Zed is gone.
        String editedOnMap = section(output, "> mouse 0 264 160", "> mouse 1 260 140");
        assertTrue(editedOnMap.contains("[text] Yak\n") && !editedOnMap.contains("[text] Zed\n"), editedOnMap);
        // The final ROW_2 on an existing waypoint is delete, which leaves the list empty.
        assertTrue(output.contains("[text] No waypoints yet.\n"), output);
        assertEquals(0, count(waypointFile(), "WaypointId:"), waypointFile());
    }

    @Test
    void theStripBelowTheLastDrawnRowOfTheManagerSelectsNothing() {
        // Five waypoints; the list shows four whole rows (44-180) and leaves a strip down to 202.
        String output = run("play", "give mapamundi:world_map", "use",
                MENU_AT_SPOT, ROW_2, "button Save", "mouse 1 200 100", "mouse 0 210 130", "button Save",
                "mouse 1 230 120", "mouse 0 240 150", "button Save", "mouse 1 260 110", "mouse 0 270 140", "button Save",
                "mouse 1 220 150", "mouse 0 230 180", "button Save",
                "button Waypoints", "tick", "mouse 0 100 190", "button Edit");
        // Each pick is 30 px below its menu, in the second row, so all five are created.
        assertEquals(5, count(output, "[screen] WaypointEditorScreen \"New Waypoint\"\n"), output);
        // Clicking the strip and then Edit opens no editor.
        assertEquals(0, count(output, "[screen] WaypointEditorScreen \"Edit Waypoint\"\n"), output);
    }

    @Test
    void markAndUnmarkTheDestination() throws IOException {
        // The destination is stored in the client config, outside the world save.
        Path destination = gameDir.resolve("config/mapamundi-destination.json");
        String output = run("play", "give mapamundi:world_map", "use",
                MENU_AT_SPOT, ROW_2, "button Save", "tick", "screenshot before.png",
                MENU_AT_SPOT, ROW_3, "tick", "screenshot marked.png",
                "button Waypoints", "tick", "screentext", FIRST_ROW, "widgets");
        // Before marking, no pixel has the frame colour; afterwards at least 80 do.
        assertEquals(0, framePixels("before.png"));
        assertTrue(framePixels("marked.png") >= 4 * 20, output);
        String json = Files.readString(destination);
        // mapId 1 and blockX 76 tie the file to the first map and to the waypoint at the spot.
        assertTrue(json.contains("\"mapId\": 1") && json.contains("\"name\": \"Waypoint\"") && json.contains("\"blockX\": 76"), json);
        assertTrue(output.contains("[text] ★ Waypoint\n") && output.contains("\"Clear Destination\""), output);

        // A second run on the same game folder, where the destination file already exists.
        run("play", "use", "button Waypoints", "tick", FIRST_ROW, "button Clear Destination");
        assertFalse(Files.exists(destination));
    }

    @Test
    void waypointsSurviveARestartAndReachAnotherHolderOfTheSameMap() throws IOException {
        // The extra map carries MapamundiId 1, which makes Alex a holder of the host's map.
        String first = run("play", "give mapamundi:world_map", "join Alex", "as Alex give mapamundi:world_map 1 {MapamundiId:1L}",
                "use", MENU_AT_SPOT, ROW_2, name("Base"), "button Save", "tick", "inbox Alex");
        // Alex has no client in this run: the snapshots the server sent to Alex's connection carry the name.
        assertTrue(section(first, "> inbox Alex", "[server] stopping").contains("42617365"), first);

        // Next start: the host's client connects as Alex, who kept the map, and opens its waypoint list.
        String second = run("connect world Alex", "use", "tick 2", "screentext", "button Waypoints", "tick", "screentext");
        assertTrue(second.contains("[host] joined world world as a remote client as Alex\n"), second);
        assertTrue(section(second, "> screentext", "> button Waypoints").contains("[text] Base\n"), second);
        // The name arrives with its coordinates after the restart, so the waypoint was read back
        // from the saved world.
        assertTrue(section(second, "> button Waypoints", "[server] stopping")
                .contains("[text] Base\n[text] 76, 65, 68 · minecraft:overworld · Layer 0\n"), second);
    }

    private String run(String... actions) {
        return HostRun.run(gameDir, actions);
    }

    /** Clears the focused name field and types the name (one action line each). */
    private static String name(String name) {
        // Twelve presses clear a default name such as the eight-letter Waypoint before typing.
        List<String> lines = new ArrayList<>(Collections.nCopies(12, "press 259"));
        lines.add("type " + name);
        // Joined with newlines, so this one argument becomes 13 action lines.
        return String.join("\n", lines);
    }

    private String waypointFile() throws IOException {
        return Files.readString(gameDir.resolve("saves/world/data/mapamundi/mapamundi_waypoints_v1.snbt"));
    }

    private int framePixels(String screenshot) throws IOException {
        BufferedImage image = ImageIO.read(gameDir.resolve(screenshot).toFile());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB returns packed ARGB, so opaque frame pixels equal the constant exactly.
                count += image.getRGB(x, y) == DESTINATION_FRAME ? 1 : 0;
            }
        }
        return count;
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces so that a match at the very end still counts; quote
        // makes brackets and dots literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String section(String output, String from, String to) {
        // from must occur in output; to is searched only after it, and a missing to makes the
        // slice run to the end.
        int start = output.indexOf(from);
        int end = output.indexOf(to, start + from.length());
        return output.substring(start, end < 0 ? output.length() : end);
    }
}
