/*
 * Runs the world map end to end through the host: crafting and ids, capture while moving, the map
 * screen and its controls, block updates, exploration fuel, and migration of a legacy map. Each
 * test starts HostRun on its temporary game directory, then reads what the world left behind. That
 * means the region files through a MapRegionFileStorage, the stats and maps SNBT files, or
 * screenshots. pixel turns a block position into the screenshot pixel that shows it, and kind
 * sorts that colour into terrain classes, so images can be checked against the terrain.
 */
package com.brinovan.mapamundi.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.HostRun;
import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapOverviewKey;
import com.brinovan.mapamundi.map.v3.MapRegionFileStorage;
import com.brinovan.mapamundi.map.v3.MapRegionOverview;
import com.brinovan.mapamundi.map.v3.MapTileKey;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.world.level.levelgen.Terrain;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world map's jobs, each played through the host from its start. */
class WorldMapJobsTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String OUT_OF_FUEL = "[overlay] This map is out of exploration fuel (Paper). Refill it at a Mapping Table.";

    @TempDir
    Path gameDir;

    @Test
    void aMapGetsItsIdWhenCraftedOrCarriedAndShowsItInItsTooltip() throws IOException {
        // Paper mode makes the tooltip show fuel. The first map is crafted from paper and a
        // compass and gets id 1 at once.
        String output = HostRun.run(gameDir, "play", "op", "command /brinovanMap config explorationMode paper",
                "give minecraft:paper 8", "give minecraft:compass", "craft mapamundi:world_map", "tooltip",
                // The hotbar is full, so only the carried map's inventoryTick can give the second one its id.
                "give minecraft:stone 512", "give mapamundi:world_map", "inventory", "quit");
        assertTrue(output.contains("[host] Dev crafted 1 x mapamundi:world_map (World Map) {MapamundiId: 1L, MapamundiDataVersion: 3}"), output);
        assertTrue(output.contains("[tooltip] World Map\n[tooltip] Map #1\n[tooltip] Modules:\n[tooltip]   None\n"
                + "[tooltip] Fuel: Paper (32 chunks each)\n[tooltip] Exploration fuel left\n"), output);
        // With the hotbar full of stone, the given map lands in slot 9 and still gets id 2.
        assertTrue(output.contains("[inventory]   9: 1 x mapamundi:world_map (World Map) {MapamundiId: 2L, MapamundiDataVersion: 3}"), output);
        String maps = Files.readString(gameDir.resolve("saves/world/data/mapamundi/mapamundi_world_maps.snbt"));
        // The saved map registry lists both maps and the next free id, 3.
        assertTrue(maps.contains("MapId: 1L") && maps.contains("MapId: 2L") && maps.contains("NextMapId: 3L"), maps);
    }

    @Test
    void holdingTheMapWhileMovingCapturesStoresAndSyncsTheLoadedChunks() throws IOException {
        // Capture runs in two windows of 200 ticks each, one at the start and one after a teleport
        // to block 120, 16.
        String output = HostRun.run(gameDir, "play", "give mapamundi:world_map", "tick 200", "tp 120 70 16", "tick 200",
                "fields com.brinovan.mapamundi.client.map.v3.ClientMapDataCache",
                "fields com.brinovan.mapamundi.client.map.v3.ClientMapDataSync",
                "use", "wait 5", "fields com.brinovan.mapamundi.client.map.v3.ClientMapDataSync", "quit");
        List<MapTileKey> stored = storedTiles(1);
        // Chunks around the start (chunk -1, 1) and around the new place, past the first window, went to region files.
        assertTrue(stored.contains(tileKey(1, -1, 1)) && stored.stream().anyMatch(key -> key.chunkX() > 4), stored.toString());
        // r.-1.0 holds chunks x -32 to -1 and z 0 to 31, so chunk -1, 1 is stored there.
        assertTrue(Files.isRegularFile(gameDir.resolve("saves/world/mapamundi/v3/map_1/minecraft_overworld/layer_0/r.-1.0.mwm")));
        // The stats file counts exactly the tiles found on disk within chunks -12 to 12, and 256
        // pixels per tile, one for each of its 16 by 16 columns.
        assertEquals(stored.size(), number(stats(), "Tiles: (\\d+)"));
        assertEquals(stored.size() * 256L, number(stats(), "Pixels: (\\d+)L"));
        // Captured tiles reached the client's cache (chunk -1, 1 under its packed key); it asked for chunk tiles for
        // the minimap and, zoomed out on the world map, for region overviews.
        assertTrue(output.contains("8589934591=com.brinovan.mapamundi.client.map.v3.ClientChunkTile@"), output);
        int world = output.indexOf("> use");
        // Chunk tile requests appear before the world map is opened with use, and the first region
        // overview request comes only after it.
        assertTrue(output.indexOf("RequestKey[mode=CHUNK_TILE") < world && output.indexOf("RequestKey[mode=REGION_OVERVIEW") > world, output);
    }

    @Test
    void theWorldMapOpensDrawsTheExploredTerrainAndZoomsPansAndRecentres() throws IOException {
        // The key press fails because no map is in the hotbar. The first use fails before the map
        // has an id. The use after 300 ticks opens the screen, and two scrolls take the zoom from
        // four blocks a pixel to one.
        String output = HostRun.run(gameDir, "play", "key key.mapamundi.open_world_map",
                "pick mapamundi:world_map", "use", "tp -3.5 65 16.5", "tick 300",
                "use", "wait 5", "screentext", "scroll 240 127 1", "scroll 240 127 1", "wait 10", "screenshot map.png",
                "mouse 0 260 127", "drag 0 240 127 -20 0", "release 0 240 127", "screentext",
                "mouse 2 240 127", "screentext");
        assertTrue(output.contains("> key key.mapamundi.open_world_map\n[overlay] Put a World Map in your hotbar to open it."), output);
        assertTrue(output.contains("> use\n[overlay] This map has no ID yet. Try again in a moment."), output);
        assertTrue(output.contains("[screen] WorldMapScreen \"World Map\""), output);
        assertTrue(output.contains("[text] World Map\n[text] minecraft:overworld · Layer 0\n"), output);
        assertTrue(output.contains("[text] Drag: move · Scroll: zoom · Right-click: waypoints · Middle-click: center\n"
                + "[text] Zoom: 1 pixel per 4 blocks\n"), output);
        // Dragged 20 pixels at one block a pixel, the block under the map centre moved 20 blocks; a middle click recentres.
        assertTrue(output.contains("[text] Zoom: 1 pixel per block\n[text] X: 16  Z: 16\n"), output);
        // The middle click's recentre, back to X -4, must be the last view shown before the screen
        // closes at shutdown.
        assertTrue(output.endsWith("[text] Zoom: 1 pixel per block\n[text] X: -4  Z: 16\n[text] Waypoints\n"
                + "[screen] closed WorldMapScreen \"World Map\"\n[server] stopping\n[server] stopped\n[host] left the world\n[host] stopped\n"), output);

        // Every drawn pixel shows what the world has there, apart from tree leaves over the sand by the grass.
        BufferedImage image = ImageIO.read(gameDir.resolve("map.png").toFile());
        int drawn = 0;
        int matching = 0;
        // At one block per pixel, x -220 maps to image column 6 and x 210 to column 436, while z
        // -80 maps to row 1 and z 110 to row 191, so the scan stays inside the 444 by 194 map.
        for (int z = -80; z <= 110; z++) {
            for (int x = -220; x <= 210; x++) {
                String kind = kind(pixel(image, x, z, 1.0));
                // Unknown pixels are not counted, and a square of six blocks on each side of the
                // player's column at -4, 16 is skipped.
                if (!kind.equals("unknown") && (Math.abs(x + 4) > 6 || Math.abs(z - 16) > 6)) {
                    drawn++;
                    matching += kind.equals(expectedKind(x, z)) ? 1 : 0;
                }
            }
        }
        // More than 2000 pixels must be drawn, and more than 97 percent of them must match the
        // terrain.
        assertTrue(drawn > 2000 && matching > drawn * 0.97, drawn + " drawn, " + matching + " matching");
    }

    @Test
    void blockChangesUpdateTheStoredTilesAndTheOpenMap() throws IOException {
        String output = HostRun.run(gameDir, "play", "tp -3.5 65 16.5", "give mapamundi:world_map", "tick 300",
                "use", "scroll 240 127 1", "scroll 240 127 1", "scroll 240 127 1", "wait 10",
                "setblock 0 65 16 obsidian", "setblock 2 64 20 tnt", "grow 4 65 16", "bucket 2 63 12 water", "piston 6 64 20 east",
                "wait 10", "screenshot placed.png",
                "break 0 65 16", "explode 2 64 20 1", "wait 10", "screenshot removed.png", "quit");
        // The explosion must remove blocks, or the removed screenshot could not show sand again.
        assertTrue(output.contains("> explode 2 64 20 1\n[host] explosion removed"), output);
        BufferedImage placed = ImageIO.read(gameDir.resolve("placed.png").toFile());
        BufferedImage removed = ImageIO.read(gameDir.resolve("removed.png").toFile());
        // Obsidian reads as black, TNT as red, the grown block as green, the emptied bucket as
        // water and the piston as grey.
        assertEquals(List.of("black", "red", "green", "water", "grey"), List.of(kind(pixel(placed, 0, 16, 0.5)),
                kind(pixel(placed, 2, 20, 0.5)), kind(pixel(placed, 4, 16, 0.5)), kind(pixel(placed, 2, 12, 0.5)), kind(pixel(placed, 6, 20, 0.5))));
        // Breaking and exploding leave sand showing at both spots.
        assertEquals(List.of("sand", "sand"), List.of(kind(pixel(removed, 0, 16, 0.5)), kind(pixel(removed, 2, 20, 0.5))));

        MapRegionFileStorage storage = storage();
        // Chunk 0, 1 covers blocks 0 to 15 across and 16 to 31 down, so block 0, 16 is local 0, 0
        // and block 2, 20 is local 2, 4.
        MapChunkTile tile = storage.readTile(tileKey(1, 0, 1));
        assertEquals(0xFFF7EBA5, tile.getArgbOrDefault(0, 0, 0));
        assertEquals(0xFFF7EBA5, tile.getArgbOrDefault(2, 4, 0));
        // After the explosion, the top of column 2, 20 is sand at height 62.
        assertEquals(62, tile.getHeightOrDefault(2, 4, 0));
        assertEquals(0xFF007D00, tile.getArgbOrDefault(4, 0, 0));
        assertEquals(0xFF737173, tile.getArgbOrDefault(6, 4, 0));
        // The block changes raised the tile past its first revision.
        assertTrue(tile.getRevision() > 1);
        // Block 2, 12 lies in chunk 0, 0, at local 2, 12.
        assertEquals("water", kind(storage.readTile(tileKey(1, 0, 0)).getArgbOrDefault(2, 12, 0)));
    }

    @Test
    void eachNewChunkSpendsFuelUntilCaptureStopsAndTheMapIsExhausted() throws IOException {
        HostRun.run(gameDir, "play", "op", "command /brinovanMap config explorationMode paper", "give mapamundi:world_map", "tick 300", "quit");
        Path maps = gameDir.resolve("saves/world/data/mapamundi/mapamundi_world_maps.snbt");
        int captured = number(stats(), "Tiles: (\\d+)");
        // The captured tiles and the remaining fuel add up to 256, with one chunk spent for each
        // new tile.
        assertEquals(256 - captured, number(Files.readString(maps), "RemainingExplorationChunks: (\\d+)L"));

        // The saved remaining fuel is cut to 2 before the next start.
        Files.writeString(maps, Files.readString(maps).replaceFirst("RemainingExplorationChunks: \\d+L", "RemainingExplorationChunks: 2L"));
        String output = HostRun.run(gameDir, "play", "select 1", "tick 300", "inventory", "select 0", "tooltip", "quit");
        // Only two more tiles are captured, and the fuel stops at 0.
        assertEquals(captured + 2, number(stats(), "Tiles: (\\d+)"));
        assertEquals(0, number(Files.readString(maps), "RemainingExplorationChunks: (\\d+)L"));
        // Once from the server when the fuel runs out, once from the client when the exhausted map comes into the hand.
        int select = output.indexOf("> select 0");
        assertTrue(output.indexOf(OUT_OF_FUEL) < select && output.indexOf(OUT_OF_FUEL, output.indexOf(OUT_OF_FUEL) + 1) > select, output);
        // split with a limit of -1 keeps trailing empty parts, so the number of parts minus one is
        // exactly how often the message appears: two.
        assertEquals(2, output.split(Pattern.quote(OUT_OF_FUEL), -1).length - 1, output);
        // The item in slot 0 now carries the exhausted flag, and its tooltip says so.
        assertTrue(output.contains("[inventory]   0: 1 x mapamundi:world_map (World Map) {MapamundiId: 1L, MapamundiDataVersion: 3, "
                + "MapamundiExplorationFuelExhausted: 1b}"), output);
        assertTrue(output.contains("[tooltip] Out of exploration fuel"), output);
    }

    @Test
    void tilesOutliveARestartAndLegacyTilesMoveToOverviews() throws IOException {
        // A map from before the region files: 128-pixel legacy tiles of 4 blocks a pixel, here tile 2, 2.
        Path legacy = gameDir.resolve("saves/world/data/mapamundi/mapamundi_world_maps.snbt");
        Files.createDirectories(legacy.getParent());
        // The pixels read as pairs of an index and a colour. The checks below place index 0 at
        // pixel 0, 0, index 129 (128 + 1) at 1, 1, and index 16383 (128 * 127 + 127) at 127, 127.
        Files.writeString(legacy, """
                {
                    SchemaVersion: 3,
                    NextMapId: 8L,
                    Maps: [
                        {
                            MapId: 7L,
                            CreatedAt: 0L,
                            LastDimension: "minecraft:overworld",
                            Dimensions: [
                                {
                                    Dimension: "minecraft:overworld",
                                    DiscoveredAt: 0L,
                                    Tiles: [{TileX: 2, TileZ: 2, Pixels: [I; 0, -65536, 129, -16711936, 16383, -16776961]}]
                                }
                            ]
                        }
                    ]
                }
                """);
        // The map is given with id 7, so capture and migration both use the legacy map's record.
        HostRun.run(gameDir, "play", "tp -3.5 65 16.5", "give mapamundi:world_map 1 {MapamundiId:7L}", "tick 300", "quit");
        assertTrue(stats().contains("MapId: 7L,\n            Dimension: \"minecraft:overworld\",\n            Layer: 0,"), stats());
        assertTrue(stats().contains("LegacyMigrated: 1b"), stats());
        // Legacy tile 2, 2 becomes the overview with the same coordinates, and a pixel that was
        // not in the list stays unexplored.
        MapRegionOverview overview = storage().readOverview(new MapOverviewKey(7, OVERWORLD, 0, 2, 2));
        assertEquals(0xFFFF0000, overview.getArgbOrDefault(0, 0, 0));
        assertEquals(0xFF00FF00, overview.getArgbOrDefault(1, 1, 0));
        assertEquals(0xFF0000FF, overview.getArgbOrDefault(127, 127, 0));
        assertFalse(overview.isExplored(2, 2));

        // The stop flushed every captured tile; after a new start the map shows each of them again.
        List<MapTileKey> stored = storedTiles(7);
        assertEquals(stored.size(), number(stats(), "Tiles: (\\d+)"));
        // The second run opens the map at one block per pixel. Each stored tile's centre column,
        // away from the player, must then be drawn.
        HostRun.run(gameDir, "play", "use", "scroll 240 127 1", "scroll 240 127 1", "wait 20", "screenshot again.png");
        BufferedImage image = ImageIO.read(gameDir.resolve("again.png").toFile());
        for (MapTileKey key : stored) {
            assertNotNull(storage().readTile(key));
            int x = key.chunkX() * 16 + 8;
            int z = key.chunkZ() * 16 + 8;
            // Tiles within eight blocks of the player's column are not checked.
            if (Math.abs(x + 4) > 8 || Math.abs(z - 16) > 8) {
                assertNotEquals("unknown", kind(pixel(image, x, z, 1.0)), key.toString());
            }
        }
        // Chunk 20, 20 lies outside anything captured and has no record.
        assertNull(storage().readTile(tileKey(7, 20, 20)));
    }

    // ---- what the files and the screenshots hold ----

    private MapRegionFileStorage storage() {
        // A new storage on each call reads the files as they are on disk at that moment.
        return new MapRegionFileStorage(gameDir.resolve("saves/world/mapamundi/v3"));
    }

    private String stats() throws IOException {
        return Files.readString(gameDir.resolve("saves/world/data/mapamundi/mapamundi_v3_stats.snbt"));
    }

    private List<MapTileKey> storedTiles(long mapId) throws IOException {
        List<MapTileKey> keys = new ArrayList<>();
        // Only chunks -12 to 12 in each direction are scanned, so tiles further out are never
        // listed.
        for (int chunkZ = -12; chunkZ <= 12; chunkZ++) {
            for (int chunkX = -12; chunkX <= 12; chunkX++) {
                if (storage().readTile(tileKey(mapId, chunkX, chunkZ)) != null) {
                    keys.add(tileKey(mapId, chunkX, chunkZ));
                }
            }
        }
        return keys;
    }

    private static MapTileKey tileKey(long mapId, int chunkX, int chunkZ) {
        return new MapTileKey(mapId, OVERWORLD, 0, chunkX, chunkZ);
    }

    private static int number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // A missing match fails the test and prints the text that was searched; otherwise the
        // first group of the first match is parsed.
        assertTrue(matcher.find(), text);
        return Integer.parseInt(matcher.group(1));
    }

    /** The colour of a block column on the world map centred on a player at -3.5, 16.5 (map at 18, 30, 444x194, drawn at scale 2). */
    private static int pixel(BufferedImage image, int blockX, int blockZ, double blocksPerPixel) {
        // The map's centre, column 222 and row 97, shows the player at -3.5, 16.5, and each
        // block's centre is offset from it by 0.5 and divided by the scale. For block 0, 16 at 0.5
        // blocks per pixel: (0 + 0.5 + 3.5) / 0.5 + 222 = 230 and (16 + 0.5 - 16.5) / 0.5 + 97 =
        // 97.
        int imageX = (int) Math.floor((blockX + 0.5 + 3.5) / blocksPerPixel + 222);
        int imageY = (int) Math.floor((blockZ + 0.5 - 16.5) / blocksPerPixel + 97);
        // At screenshot scale 2, each map pixel covers two by two image pixels; adding 1 reads the
        // lower right one, and the alpha is masked off.
        return image.getRGB(2 * (18 + imageX) + 1, 2 * (30 + imageY) + 1) & 0xFFFFFF;
    }

    /** What the stand-in terrain shows from above: water over ground below y 62, sand up to y 64, grass higher up. */
    private static String expectedKind(int x, int z) {
        int height = Terrain.overworldHeight(x, z);
        return height < Terrain.SEA_LEVEL - 1 ? "water" : height <= Terrain.SEA_LEVEL + 1 ? "sand" : "green";
    }

    private static String kind(int argb) {
        int red = argb >> 16 & 0xFF;
        int green = argb >> 8 & 0xFF;
        int blue = argb & 0xFF;
        // The order of these tests matters: the empty background colour is checked first, then
        // dark colours are classed as black before any hue test can claim them.
        if ((argb & 0xFFFFFF) == 0x171A19) {
            return "unknown";
        }
        if (Math.max(red, Math.max(green, blue)) < 0x40) {
            return "black";
        }
        if (green > red + 40 && green > blue + 40) {
            return "green";
        }
        if (red > 150 && green < 80 && blue < 80) {
            return "red";
        }
        // Any remaining colour with more blue than red counts as water.
        if (blue > red) {
            return "water";
        }
        // 0xF7EBA5 is 247, 235, 165. It has no green lead and is not red, and its blue is below
        // its red. Blue 165 is under 235 - 40, so it is sand.
        if (red > 150 && green > 130 && blue < green - 40) {
            return "sand";
        }
        // 0x737173 is 115, 113, 115; every difference is within 25, so it is grey.
        return Math.abs(red - green) < 25 && Math.abs(green - blue) < 25 ? "grey" : "other";
    }
}
