package com.brinovan.mapamundi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;
import com.brinovan.mapamundi.network.MapamundiPayload;
import com.brinovan.mapamundi.network.packet.TemporaryPingSnapshotPacket;
import com.brinovan.mapamundi.ping.TemporaryPingData;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The minimap HUD, its settings, the destination marker and temporary pings, played through the host. */
class MinimapHudTest {
    static final int SKY = 0xFF7FA6E0;
    static final int UNKNOWN = 0xFF171A19;
    static final int BORDER = 0xFF1B1B1B;
    static final int PING_FRAME = 0xFFFFA726;
    static final int DESTINATION_FRAME = 0xFFFFD966;
    /** ModNetwork registers the ping snapshot last, as packet id 14. */
    static final int PING_SNAPSHOT_ID = 14;

    @TempDir
    Path gameDir;

    @Test
    void minimapShowsExploredTerrainFollowsThePlayerAndHidesWithoutMapOrUnderAScreen() {
        String output = HostRun.run(gameDir, "play", "tick 5", "screenshot none.png", "give mapamundi:world_map", "tick 100",
                "screenshot here.png", "tp 12 80 16", "tick 20", "screenshot moved.png",
                "key key.mapamundi.open_minimap_settings", "screenshot screen.png", "close", "die", "respawn", "tick 5", "screenshot dead.png");
        assertTrue(output.contains("[screen] MinimapSettingsScreen"), output);
        BufferedImage here = shot("here.png");
        BufferedImage moved = shot("moved.png");
        // Exploration runs on a time budget per tick, so how much is explored by now varies: at least a chunk.
        assertTrue(count(here, 6, 6, 102, 102, MinimapHudTest::terrain) > 256);
        // One block is one GUI pixel: after 16 blocks east the same ground sits 16 pixels further left.
        int seen = 0;
        int same = 0;
        for (int y = 6; y < 102; y++) {
            for (int x = 22; x < 102; x++) {
                if (terrain(pixel(here, x, y)) && Math.abs(x - 54) > 8 && Math.abs(x - 16 - 54) > 8) {
                    seen++;
                    same += pixel(here, x, y) == pixel(moved, x - 16, y) ? 1 : 0;
                }
            }
        }
        assertTrue(seen > 100 && same > seen * 0.8, same + " of " + seen);
        assertEquals(0, count(shot("none.png"), 6, 6, 102, 102, argb -> argb != SKY));
        assertEquals(0, count(shot("dead.png"), 6, 6, 102, 102, argb -> argb != SKY));
        assertEquals(0, count(shot("screen.png"), 6, 6, 102, 102, MinimapHudTest::terrain));
    }

    @Test
    void settingsKeyOpensTheSettingsWhoseChangesAreDrawnSavedAndReadOnTheNextStart() throws IOException {
        // Large, top right, circle, the opacity slider's right end (100%); then the bordered style.
        HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 60", "screenshot before.png",
                "key key.mapamundi.open_minimap_settings", "button Size: Medium", "button Position: Top Left",
                "button Shape: Square", "button Shape: Rounded", "mouse 0 344 132", "close", "tick 1", "screenshot after.png",
                "key key.mapamundi.open_minimap_settings", "button Style: Borderless", "close", "tick 1", "screenshot bordered.png");
        BufferedImage before = shot("before.png");
        BufferedImage after = shot("after.png");
        assertTrue(count(before, 6, 6, 102, 102, argb -> argb != SKY) > 9000);
        assertEquals(0, count(before, 6, 6, 102, 102, argb -> argb == UNKNOWN));
        // Large (128) circle in the top right corner, fully opaque: the unknown colour shows unblended.
        assertEquals(0, count(after, 6, 6, 102, 102, argb -> argb != SKY));
        assertTrue(count(after, 346, 6, 474, 134, argb -> argb == UNKNOWN) > 5000);
        assertEquals(SKY, pixel(after, 348, 8));
        assertTrue(pixel(after, 350, 70) != SKY);
        assertEquals(0, count(after, 340, 0, 480, 140, argb -> argb == BORDER));
        assertTrue(count(shot("bordered.png"), 340, 0, 480, 140, argb -> argb == BORDER) > 20);
        String json = Files.readString(gameDir.resolve("config/mapamundi-client.json"));
        for (String value : List.of("\"LARGE\"", "\"TOP_RIGHT\"", "\"CIRCLE\"", "\"BORDERED\"", "\"opacityPercent\": 100")) {
            assertTrue(json.contains(value), json);
        }

        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 20", "screenshot again.png",
                "key key.mapamundi.open_minimap_settings", "widgets", "close", "use", "press 14");
        assertTrue(output.contains("\"Size: Large\"") && output.contains("\"Position: Top Right\"") && output.contains("\"Shape: Circle\"")
                && output.contains("\"Opacity: 100%\"") && output.contains("\"Style: Bordered\""), output);
        assertTrue(output.contains("[screen] WorldMapScreen \"World Map\"\n> press 14\n[screen] MinimapSettingsScreen"), output);
        BufferedImage again = shot("again.png");
        assertEquals(0, count(again, 6, 6, 102, 102, argb -> argb != SKY));
        assertTrue(count(again, 340, 0, 480, 140, argb -> argb == BORDER) > 20);
    }

    @Test
    void markedWaypointShowsOnTheHud() {
        // On the world map (4 blocks a pixel, centred on the player): a waypoint 80 blocks east at the
        // player's height, then marked as the destination from its context menu.
        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "use", "mouse 1 260 127", "mouse 0 300 157",
                "button Save", "close", "tick 5", "screenshot unmarked.png", "use", "mouse 1 260 127", "mouse 0 300 176", "close", "tick 2",
                "screenshot marked.png");
        assertTrue(output.contains("[screen] WaypointEditorScreen \"New Waypoint\""), output);
        // Facing south, a target to the east is pinned at the left edge of the view, below the minimap.
        assertEquals(0, outsideMinimap(shot("unmarked.png"), DESTINATION_FRAME));
        assertTrue(count(shot("marked.png"), 0, 110, 60, 250, argb -> argb == DESTINATION_FRAME) > 20);
    }

    @Test
    void middleClickPingsTheBlockLookedAtUntilRepeatedExpiredOrTurnedOff() {
        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 5", "join Alex", "team red", "as Alex team red",
                "net on", "look 0 90", "tp -4 200 16", "inbox Alex", "mouse 2", "inbox Alex",
                "tp -4 150 16", "mouse 2", "tp 16 150 16", "screenshot ping.png", "inbox Alex", "use", "screenshot map.png", "close",
                "tp -4 150 16", "mouse 2", "inbox Alex", "mouse 2", "tick 90", "screenshot still.png", "inbox Alex", "tick 15", "screenshot expired.png",
                "inbox Alex", "mouse 2", "op", "command /brinovanMap config temporaryPings false", "tick 2", "inbox Alex",
                "mouse 2", "tick 2", "screenshot off.png", "inbox Alex");
        // Alex, a teammate standing by, is sent what the HUD, minimap and world map of his client would draw.
        List<List<TemporaryPingData>> alex = pingSnapshots(output, "Alex");
        // The ground 137 blocks below is out of reach; 87 blocks is not. The ping marks the air block above the ground hit.
        // The screenshots are taken 20 blocks east of it, so the player's own marker does not cover it.
        assertNull(alex.get(1));
        TemporaryPingData ping = alex.get(2).get(0);
        assertEquals(List.of("Dev", "minecraft:overworld", -4, 65, 16, 100),
                List.of(ping.ownerName(), ping.dimensionId(), ping.blockX(), ping.blockY(), ping.blockZ(), ping.remainingTicks()));
        assertTrue(count(shot("ping.png"), 6, 6, 102, 102, argb -> argb == PING_FRAME) > 20);
        assertTrue(outsideMinimap(shot("ping.png"), PING_FRAME) > 20);
        assertTrue(count(shot("map.png"), 18, 30, 462, 224, argb -> argb == PING_FRAME) > 20);
        // Pinging the same block again removes it; a new ping lasts 100 ticks.
        assertEquals(List.of(), alex.get(3));
        assertEquals(1, alex.get(4).size());
        assertTrue(outsideMinimap(shot("still.png"), PING_FRAME) > 20);
        assertEquals(List.of(), alex.get(5));
        assertEquals(0, count(shot("expired.png"), 0, 0, 480, 250, argb -> argb == PING_FRAME));
        // Turning pings off clears the standing one and a middle click sends nothing.
        assertEquals(List.of(), alex.get(6));
        assertNull(alex.get(7));
        assertEquals(0, count(shot("off.png"), 0, 0, 480, 250, argb -> argb == PING_FRAME));
        // Five middle clicks send the ping action (packet 13); the one after pings were turned off sends nothing.
        int off = output.indexOf("> command /brinovanMap config temporaryPings false");
        assertEquals(5, output.substring(0, off).split("\\[net] server <- mapamundi:protocol MapamundiPayload \\(2 bytes\\): packetId=13 ", -1).length - 1);
        assertFalse(output.substring(off).contains("packetId=13"), output.substring(off));
    }

    /**
     * For each `inbox <name>` look, in order: the last ping snapshot that player was sent since the
     * previous look (null when none), decoded from the printed bytes with the mod's own codecs.
     */
    static List<List<TemporaryPingData>> pingSnapshots(String output, String name) {
        List<List<TemporaryPingData>> looks = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.equals("> inbox " + name)) {
                looks.add(null);
            } else if (line.startsWith("[inbox " + name + "] mapamundi:protocol ")) {
                byte[] bytes = HexFormat.of().parseHex(line.substring(line.lastIndexOf(' ') + 1));
                MapamundiPayload payload = MapamundiPayload.STREAM_CODEC.decode(Unpooled.wrappedBuffer(bytes));
                if (payload.packetId() == PING_SNAPSHOT_ID) {
                    looks.set(looks.size() - 1,
                            TemporaryPingSnapshotPacket.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()))).pings());
                }
            }
        }
        return looks;
    }

    static boolean terrain(int argb) {
        return argb != SKY && Math.max(argb >> 16 & 0xFF, Math.max(argb >> 8 & 0xFF, argb & 0xFF)) >= 0x80;
    }

    /** The pixel at a GUI position of a screenshot (drawn at scale 2). */
    static int pixel(BufferedImage image, int x, int y) {
        return image.getRGB(x * 2, y * 2);
    }

    /** How many GUI pixels of the world view (above the hotbar, off the top-left minimap) have this colour. */
    static int outsideMinimap(BufferedImage image, int argb) {
        return count(image, 0, 0, 480, 250, pixel -> pixel == argb) - count(image, 0, 0, 104, 104, pixel -> pixel == argb);
    }

    /** How many GUI pixels of the rectangle match. */
    static int count(BufferedImage image, int x0, int y0, int x1, int y1, IntPredicate test) {
        int matches = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                matches += test.test(pixel(image, x, y)) ? 1 : 0;
            }
        }
        return matches;
    }

    BufferedImage shot(String name) {
        try {
            return ImageIO.read(gameDir.resolve(name).toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
