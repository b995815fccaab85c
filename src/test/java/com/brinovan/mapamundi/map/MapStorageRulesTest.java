/*
 * Pins the rules that the v3 world-map storage keeps, driving real region files, packets and
 * caches inside a JUnit temporary folder. Region files are written and read directly, while
 * MapStorageManager is reached through an IntegratedServer whose world lies under that folder, so
 * its saves land in world/mapamundi/v3. Revisions link the parts: storage treats revision 0 as
 * absent, the server compares stored revisions with the client's known ones, and
 * ClientMapDataCache replaces a tile only when its revision differs. The codec and packet tests
 * fix the RGB565 rounding and the request and batch limits byte for byte.
 */
package com.brinovan.mapamundi.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.client.map.v3.ClientMapDataCache;
import com.brinovan.mapamundi.map.v3.MapChunkTile;
import com.brinovan.mapamundi.map.v3.MapColorCodec;
import com.brinovan.mapamundi.map.v3.MapDataMode;
import com.brinovan.mapamundi.map.v3.MapDataRequest;
import com.brinovan.mapamundi.map.v3.MapDataTransfer;
import com.brinovan.mapamundi.map.v3.MapRegionFileStorage;
import com.brinovan.mapamundi.map.v3.MapRegionOverview;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapTileKey;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;
import com.brinovan.mapamundi.network.packet.RequestMapDataPacket;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storage and codec rules the world map's capture, sync and migration rest on. */
class MapStorageRulesTest {
    /**
     * Dimension id used in every key; the region path shows it stored with ':' turned into '_'.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * A fresh folder per test, so no test sees another test's region files or world.
     */
    @TempDir
    Path dir;

    @Test
    void aRegionFileReadsBackTheNewestRecordAndRejectsADamagedOne() throws IOException {
        MapRegionFileStorage storage = new MapRegionFileStorage(dir);
        // Chunk -1, 33 is region -1, 1 at local chunk 31, 1.
        MapTileKey key = new MapTileKey(3, OVERWORLD, 0, -1, 33);
        MapChunkTile tile = new MapChunkTile();
        tile.setSample(0, 0, 0xFF7FB238, (short) 70);
        tile.setSample(15, 15, 0xFF4040FF, (short) -12);
        tile.bumpRevision();
        // Both records for this key go to the same region file; the read must return the later
        // one, with revision 2 and three samples.
        storage.writeTile(key, tile);
        tile.setSample(1, 0, 0xFF707070, (short) 64);
        tile.bumpRevision();
        storage.writeTile(key, tile);

        MapChunkTile read = storage.readTile(key);
        // The key's fields give map_3, the dimension folder and layer_0, and region -1, 1 names
        // the file.
        assertTrue(Files.isRegularFile(dir.resolve("map_3/minecraft_overworld/layer_0/r.-1.1.mwm")));
        assertEquals(2, read.getRevision());
        assertEquals(3, read.getExploredCount());
        // Colours come back through RGB565, so only the round-tripped value is expected.
        assertEquals(MapColorCodec.rgb565ToArgb(MapColorCodec.argbToRgb565(0xFF7FB238)), read.getArgbOrDefault(0, 0, 0));
        // 0x70 keeps 14 in the 5 red and blue bits and 28 in the 6 green bits, which widen back to
        // 0x73 and 0x71.
        assertEquals(0xFF737173, read.getArgbOrDefault(1, 0, 0));
        assertEquals(-12, read.getHeightOrDefault(15, 15, 0));
        // An unset sample in a stored tile yields the supplied default.
        assertEquals(-1, read.getArgbOrDefault(5, 5, -1));
        // Chunk -2, 33 lies in the same region file (local 30, 1) but was never written; map 4 has
        // no folder at all.
        assertNull(storage.readTile(new MapTileKey(3, OVERWORLD, 0, -2, 33)));
        assertNull(storage.readTile(new MapTileKey(4, OVERWORLD, 0, -1, 33)));

        // Flipping every bit of the file's last byte damages the newest record.
        try (RandomAccessFile file = new RandomAccessFile(dir.resolve("map_3/minecraft_overworld/layer_0/r.-1.1.mwm").toFile(), "rw")) {
            file.seek(file.length() - 1);
            int last = file.read();
            file.seek(file.length() - 1);
            file.write(last ^ 0xFF);
        }
        // A damaged record is reported as an IOException, unlike the null returned for an absent
        // one.
        assertThrows(IOException.class, () -> storage.readTile(key));
    }

    @Test
    void revisionsDecideWhatIsStoredSentAndReplaced() throws Exception {
        // A subfolder keeps these direct writes apart from the server world created below.
        MapRegionFileStorage files = new MapRegionFileStorage(dir.resolve("files"));
        MapTileKey unrevised = new MapTileKey(1, OVERWORLD, 0, 0, 0);
        MapChunkTile tile = new MapChunkTile();
        tile.setSample(0, 0, 0xFFF7E9A3, (short) 63);
        // A record with revision 0 counts as absent.
        files.writeTile(unrevised, tile);
        assertNull(files.readTile(unrevised));
        // Bumping the largest int wraps to 1, skipping 0, so a wrapped revision never reads as
        // absent.
        tile.setRevision(Integer.MAX_VALUE);
        tile.bumpRevision();
        assertEquals(1, tile.getRevision());

        // The server sends a tile only when the client's known revision differs from the stored one.
        IntegratedServer server = new IntegratedServer(dir.resolve("world"));
        // This manager writes under world/mapamundi/v3, which the direct read after shutdown
        // checks.
        MapStorageManager storage = MapStorageManager.get(server);
        tile.setRevision(2);
        storage.saveTileAsync(new MapTileKey(1, OVERWORLD, 0, 4, 5), tile);
        // Known revision 2 matches the store and is skipped; 1 differs and gets revision 2; 6, 6
        // was never saved, so nothing comes back for it.
        List<MapDataTransfer> transfers = storage.loadTransfersAsync(MapDataMode.CHUNK_TILE, 1, OVERWORLD, 0,
                List.of(new MapDataRequest(4, 5, 2), new MapDataRequest(4, 5, 1), new MapDataRequest(6, 6, 0))).get();
        // The disk check below relies on shutdown having completed the async save.
        MapStorageManager.shutdown(server);
        assertEquals(1, transfers.size());
        assertEquals(List.of(4, 5, 2), List.of(transfers.get(0).x(), transfers.get(0).z(), transfers.get(0).revision()));
        assertEquals(2, new MapRegionFileStorage(dir.resolve("world/mapamundi/v3")).readTileRevision(new MapTileKey(1, OVERWORLD, 0, 4, 5)));

        // The client replaces a cached tile on any other revision and skips the same one; other maps are dropped.
        ClientMapDataCache.activate(1, OVERWORLD, 0);
        ClientMapDataCache.apply(new MapDataBatchPacket(MapDataMode.CHUNK_TILE, 1, OVERWORLD, 0, transfers));
        // Cache-wide revision after the first batch; a repeat of the same tile and a batch for map
        // 9 must both leave it unchanged.
        int revision = ClientMapDataCache.getRevision();
        ClientMapDataCache.apply(new MapDataBatchPacket(MapDataMode.CHUNK_TILE, 1, OVERWORLD, 0, transfers));
        ClientMapDataCache.apply(new MapDataBatchPacket(MapDataMode.CHUNK_TILE, 9, OVERWORLD, 0,
                List.of(new MapDataTransfer(4, 5, 7, transfers.get(0).compressedData()))));
        assertEquals(revision, ClientMapDataCache.getRevision());
        assertEquals(2, ClientMapDataCache.getKnownRevision(MapDataMode.CHUNK_TILE, 4, 5));
        // A lower revision still replaces the cached one, because any difference counts.
        ClientMapDataCache.apply(new MapDataBatchPacket(MapDataMode.CHUNK_TILE, 1, OVERWORLD, 0,
                List.of(new MapDataTransfer(4, 5, 1, transfers.get(0).compressedData()))));
        assertEquals(1, ClientMapDataCache.getKnownRevision(MapDataMode.CHUNK_TILE, 4, 5));
        // The cache is used statically and shared, so the session this test activated is closed
        // here.
        ClientMapDataCache.deactivate();
    }

    @Test
    void aSavedTileThatLeftTheCacheBeforeItsWriteIsReadInsteadOfTheDisk() throws Exception {
        MapTileKey key = new MapTileKey(1, OVERWORLD, 0, 0, 0);
        MapChunkTile tile = new MapChunkTile();
        tile.setSample(0, 0, 0xFFF7E9A3, (short) 63);
        tile.setRevision(1);
        // The disk holds revision 1 before the manager starts.
        new MapRegionFileStorage(dir.resolve("world/mapamundi/v3")).writeTile(key, tile);
        IntegratedServer server = new IntegratedServer(dir.resolve("world"));
        MapStorageManager storage = MapStorageManager.get(server);
        // The storage thread is held, so no save reaches the disk before the read.
        Field executor = MapStorageManager.class.getDeclaredField("ioExecutor");
        executor.setAccessible(true);
        CountDownLatch release = new CountDownLatch(1);
        ((Executor) executor.get(storage)).execute(() -> assertDoesNotThrow(() -> release.await()));
        tile.setRevision(2);
        storage.saveTileAsync(key, tile);
        // 4096 later saves push it out of the tile cache.
        for (int x = 1; x <= 4096; x++) {
            storage.saveTileAsync(new MapTileKey(1, OVERWORLD, 0, x, 0), tile);
        }
        // Read while every save is still queued, so revision 2 can only come from the pending
        // save, not from the disk's 1.
        int read = storage.loadTileBlocking(key).getRevision();
        // Releasing the latch before shutdown lets the blocked task end so the queued saves can
        // run.
        release.countDown();
        MapStorageManager.shutdown(server);
        assertEquals(2, read);
    }

    @Test
    void overviewsAverageChunkTilesAndLegacyMergesFillOnlyUnexploredPixels() {
        MapChunkTile tile = new MapChunkTile();
        // Two of the 16 blocks under overview pixel 12, 4 (chunk 3, 1) are known.
        tile.setSample(0, 0, 0xFFFF0000, (short) 64);
        tile.setSample(3, 3, 0xFF0000FF, (short) 67);
        MapRegionOverview overview = new MapRegionOverview();
        // True because the pixel changed.
        assertTrue(overview.updateFromChunk(3, 1, tile));
        // In RGB565, red 31 and 0 average to 15, which widens to 0x7B; blue works the same way and
        // green stays 0.
        assertEquals(0xFF7B007B, overview.getArgbOrDefault(12, 4, 0));
        // Heights 64 and 67 average 65.5, which is reported as 66.
        assertEquals(66, overview.getHeightOrDefault(12, 4, 0));
        // Pixel 13, 4 covers blocks 4 to 7 across, where no sample was set.
        assertFalse(overview.isExplored(13, 4));
        // The same tile again changes nothing and returns false, so the revision does not move.
        assertFalse(overview.updateFromChunk(3, 1, tile));
        tile.clearSample(0, 0);
        tile.clearSample(3, 3);
        // With both samples cleared the pixel returns to unexplored; that is the second change,
        // hence revision 2.
        assertTrue(overview.updateFromChunk(3, 1, tile));
        assertFalse(overview.isExplored(12, 4));
        assertEquals(2, overview.getRevision());

        MapRegionOverview legacy = new MapRegionOverview();
        legacy.setArgbPixel(0, 0, 0xFF0000FF, false);
        legacy.setArgbPixel(1, 0, 0xFF00FF00, false);
        MapRegionOverview current = new MapRegionOverview();
        current.setArgbPixel(0, 0, 0xFFFF0000, false);
        // Only pixel 1, 0 was unexplored, so red stays at 0, 0 and green is copied in.
        assertTrue(current.mergeMissingFrom(legacy));
        assertEquals(List.of(0xFFFF0000, 0xFF00FF00), List.of(current.getArgbOrDefault(0, 0, 0), current.getArgbOrDefault(1, 0, 0)));
        // Nothing is left to fill, so the merge returns false and the revision counts only the
        // first merge.
        assertFalse(current.mergeMissingFrom(legacy));
        assertEquals(1, current.getRevision());
    }

    @Test
    void colorsPackIntoRgb565AndBackWithoutAlpha() {
        // 0xFF, 0x80 and 0x40 keep 31, 32 and 8 in 5, 6 and 5 bits, packing to 0xF800 | 0x400 |
        // 0x8; alpha is dropped, so the next line gives the same value.
        assertEquals((short) 0xFC08, MapColorCodec.argbToRgb565(0xFFFF8040));
        assertEquals((short) 0xFC08, MapColorCodec.argbToRgb565(0x00FF8040));
        // Widening turns 31 into 0xFF, 32 into 0x82 and 8 into 0x42, not the original 0x80 and
        // 0x40.
        assertEquals(0xFFFF8242, MapColorCodec.rgb565ToArgb((short) 0xFC08));
        assertEquals(0xFFFFFFFF, MapColorCodec.rgb565ToArgb(MapColorCodec.argbToRgb565(0xFFFFFFFF)));
        assertEquals(0xFF000000, MapColorCodec.rgb565ToArgb((short) 0));
        short[] colors = {MapColorCodec.argbToRgb565(0xFFFF0000), MapColorCodec.argbToRgb565(0xFF0000FF), MapColorCodec.argbToRgb565(0xFF00FF00)};
        // Only the first two colours are marked, so red and blue average to the packed 0xFF7F007F
        // and green is ignored.
        assertEquals(MapColorCodec.argbToRgb565(0xFF7F007F), MapColorCodec.averageRgb565(colors, new boolean[] {true, true, false}, 0, 3, 3, 1));
        // With no sample marked the result is 0.
        assertEquals(0, MapColorCodec.averageRgb565(colors, new boolean[3], 0, 3, 3, 1));
    }

    @Test
    void requestsAndBatchesStayWithinTheirBounds() {
        // 63 copies plus the one added next make 64 requests, which is accepted; the 65th added
        // further down is rejected.
        List<MapDataRequest> full = new ArrayList<>(Collections.nCopies(63, new MapDataRequest(-3, 7, 3)));
        full.add(new MapDataRequest(0, 0, -5));
        byte[] wire = encode(new RequestMapDataPacket(MapDataMode.REGION_OVERVIEW, 2, OVERWORLD, 0, full));
        RequestMapDataPacket decoded = RequestMapDataPacket.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(wire)));
        // Expected form: the decoded packet must re-encode as if the last known revision had been
        // 0.
        full.set(63, new MapDataRequest(0, 0, 0));
        // A negative known revision goes out as 0.
        assertArrayEquals(encode(new RequestMapDataPacket(MapDataMode.REGION_OVERVIEW, 2, OVERWORLD, 0, full)), encode(decoded));

        full.add(new MapDataRequest(0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new RequestMapDataPacket(MapDataMode.CHUNK_TILE, 2, OVERWORLD, 0, full));
        // Header written by hand with a count of 65 and no requests; the IllegalArgumentException
        // shows that the count is rejected before any request is read.
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        tooMany.writeByte(0);
        tooMany.writeVarLong(2).writeUtf(OVERWORLD).writeVarInt(0).writeVarInt(65);
        assertThrows(IllegalArgumentException.class, () -> RequestMapDataPacket.decode(tooMany));
        // The mode byte is the wire id: 0 and 1 exist, 2 does not.
        assertEquals(MapDataMode.REGION_OVERVIEW, MapDataMode.byId(MapDataMode.REGION_OVERVIEW.ordinal()));
        // The mode byte comes first on the wire, as the hand-built header also shows.
        wire[0] = 2;
        assertThrows(IllegalArgumentException.class, () -> RequestMapDataPacket.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(wire))));

        FriendlyByteBuf unrevised = new FriendlyByteBuf(Unpooled.buffer());
        // Encoding accepts a transfer with revision 0, but decoding must refuse it.
        MapDataBatchPacket.encode(new MapDataBatchPacket(MapDataMode.CHUNK_TILE, 2, OVERWORLD, 0,
                List.of(new MapDataTransfer(0, 0, 0, new byte[] {1}))), unrevised);
        assertThrows(IllegalArgumentException.class, () -> MapDataBatchPacket.decode(unrevised));
    }

    /**
     * Copies out the readable bytes so two packets can be compared byte for byte.
     */
    private static byte[] encode(RequestMapDataPacket packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        RequestMapDataPacket.encode(packet, buffer);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }
}
