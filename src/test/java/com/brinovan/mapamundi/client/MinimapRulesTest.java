package com.brinovan.mapamundi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;
import com.brinovan.mapamundi.client.config.ClientMapSettings;
import com.brinovan.mapamundi.ping.TemporaryPingData;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the minimap and the pings: the settings file, the shape insets, ping range and team filter. */
class MinimapRulesTest {
    @TempDir
    Path gameDir;

    @Test
    void settingsFileIsReadSanitizedAndWrittenBack() throws IOException {
        Path file = gameDir.resolve("config/mapamundi-client.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"minimapSize\": \"CUSTOM\", \"minimapPosition\": \"BOTTOM_LEFT\", \"minimapShape\": \"HEXAGON\", "
                + "\"customMinimapSizePixels\": 101, \"opacityPercent\": 7}");
        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 5", "screenshot custom.png",
                "key key.mapamundi.open_minimap_settings", "widgets", "close");
        for (String label : List.of("Size: Custom", "Custom Size: 100 px", "Position: Bottom Left", "Shape: Square", "Opacity: 25%",
                "Style: Borderless")) {
            assertTrue(output.contains("\"" + label + "\""), output);
        }
        String json = Files.readString(file);
        for (String value : List.of("\"CUSTOM\"", "\"BOTTOM_LEFT\"", "\"SQUARE\"", "\"BORDERLESS\"", "\"customMinimapSizePixels\": 100",
                "\"opacityPercent\": 25")) {
            assertTrue(json.contains(value), json);
        }
        // The 100-pixel map sits 6 pixels from the bottom-left corner: its right edge is at x 106.
        BufferedImage custom = ImageIO.read(gameDir.resolve("custom.png").toFile());
        int ground = 0xFF5E8C3A;
        assertTrue(MinimapHudTest.pixel(custom, 104, 214) != ground);
        assertEquals(ground, MinimapHudTest.pixel(custom, 108, 214));
        assertEquals(ground, MinimapHudTest.pixel(custom, 50, 162));
    }

    @Test
    void shapeInsetsFollowTheShapeAndKeepInsideIt() {
        ClientMapSettings settings = ClientMapSettings.get();
        Map<ClientMapSettings.MinimapShape, int[]> insets = new EnumMap<>(ClientMapSettings.MinimapShape.class);
        // Three cycles visit every shape and leave the shared settings as they were.
        for (int cycle = 0; cycle < 3; cycle++) {
            int[] rows = new int[96];
            for (int row = 0; row < 96; row++) {
                rows[row] = settings.getRowInset(row, 96);
                for (int x = rows[row]; x < 96 - rows[row]; x++) {
                    assertTrue(settings.isInsideShape(x + 0.5, row + 0.5, 96, 0.0), settings.getMinimapShape() + " " + x + "," + row);
                }
            }
            insets.put(settings.getMinimapShape(), rows);
            settings.cycleShape();
        }
        int[] square = insets.get(ClientMapSettings.MinimapShape.SQUARE);
        int[] circle = insets.get(ClientMapSettings.MinimapShape.CIRCLE);
        int[] rounded = insets.get(ClientMapSettings.MinimapShape.ROUNDED);
        for (int row = 0; row < 96; row++) {
            assertEquals(0, square[row]);
            assertEquals(circle[row], circle[95 - row]);
            assertEquals(rounded[row], rounded[95 - row]);
            assertEquals(row >= 13 && row < 83, rounded[row] == 0, "rounded row " + row);
        }
        assertEquals(List.of(48, 1, 10, 1), List.of(circle[0], circle[47], rounded[0], rounded[12]));
    }

    @Test
    void pingsReachTeammatesWithinTheRangeOfTheOwner() {
        // Dev pings; Alex stands by in his team, Bob is 100 blocks away in it, Carl stands by in another team.
        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 5", "join Alex", "join Bob", "join Carl",
                "team red", "as Alex team red", "as Bob team red", "as Carl team blue", "as Bob tp 96 100 16", "look 0 90",
                "mouse 2", "inbox Alex", "inbox Bob", "inbox Carl", "op",
                "command /brinovanMap config temporaryPingRange 6", "tick 6", "inbox Alex", "inbox Bob",
                "command /brinovanMap config temporaryPingTeamOnly false", "tick 6", "inbox Carl");
        List<List<TemporaryPingData>> alex = MinimapHudTest.pingSnapshots(output, "Alex");
        List<List<TemporaryPingData>> bob = MinimapHudTest.pingSnapshots(output, "Bob");
        List<List<TemporaryPingData>> carl = MinimapHudTest.pingSnapshots(output, "Carl");
        // Within the default 12 chunks (192 blocks) teammates see it; the team filter hides it from Carl.
        assertEquals("Dev", alex.get(0).get(0).ownerName());
        assertEquals("Dev", bob.get(0).get(0).ownerName());
        assertEquals(List.of(), carl.get(0));
        // At 6 chunks (96 blocks) Bob is out of range; Alex still sees it (no change, nothing new is sent).
        assertEquals(null, alex.get(1));
        assertEquals(List.of(), bob.get(1));
        // Without team-only, Carl sees it too.
        assertEquals("Dev", carl.get(1).get(0).ownerName());
    }
}
