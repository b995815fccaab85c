/*
 * Checks the pure waypoint rules without a running host: name cleanup, coordinate bounds (against
 * a level and for stored edits), the nether layer of a height, and a round trip of both snapshot
 * packets through one FriendlyByteBuf. Each packet decode reads from where the previous read
 * ended, so the order of the encode and decode steps in the last test matters.
 */
package com.brinovan.mapamundi.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.network.packet.AllWaypointsSnapshotPacket;
import com.brinovan.mapamundi.network.packet.WaypointSnapshotPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules the waypoint jobs rest on: name and coordinate limits, the layer of a height, and the snapshots' wire form. */
class WaypointRulesTest {
    /**
     * A name-based UUID built from fixed bytes gives the same owner every run, so decoded
     * waypoints compare equal.
     */
    private static final UUID OWNER = UUID.nameUUIDFromBytes(new byte[] {1});
    private static final MapWaypoint BASE = new MapWaypoint(7L, 3L, OWNER, "Base", "minecraft:overworld", 0, 76, 65, 68, WaypointIcon.HOUSE);
    /**
     * FORT covers the negative world edge for X, a non-zero layer that matches layerFor (Y 40 is
     * layer 2) and a non-default icon, so the round trip tests more than defaults.
     */
    private static final MapWaypoint FORT = new MapWaypoint(9L, 3L, OWNER, "Fort", "minecraft:the_nether", 2, -30_000_000, 40, 5, WaypointIcon.LAST_DEATH);

    @Test
    void namesAndCoordinatesStayWithinTheirLimits() {
        // Names are trimmed, a blank name becomes the default, and a longer one is cut to
        // MAX_NAME_LENGTH characters.
        assertEquals("Base", MapWaypoint.sanitizeName("  Base  "));
        assertEquals("Waypoint", MapWaypoint.sanitizeName("   "));
        assertEquals("x".repeat(MapWaypoint.MAX_NAME_LENGTH), MapWaypoint.sanitizeName("x".repeat(60)));

        ServerLevel overworld = new ServerLevel(null, Level.OVERWORLD);
        // Bounds are inclusive: X and Z up to ±30,000,000 and, in the overworld, Y from -64 to
        // 319.
        assertTrue(WaypointServerAccess.coordinatesAreValid(overworld, 30_000_000, -64, -30_000_000));
        assertTrue(WaypointServerAccess.coordinatesAreValid(overworld, 0, 319, 0));
        assertFalse(WaypointServerAccess.coordinatesAreValid(overworld, 0, 320, 0));
        assertFalse(WaypointServerAccess.coordinatesAreValid(overworld, 0, -65, 0));
        assertFalse(WaypointServerAccess.coordinatesAreValid(overworld, 30_000_001, 64, 0));
        // An extreme Z such as Integer.MIN_VALUE is refused rather than wrapping into range.
        assertFalse(WaypointServerAccess.coordinatesAreValid(overworld, 0, 64, Integer.MIN_VALUE));
        // Edits are checked without the level: Y from -2048 to 2047.
        assertTrue(WaypointServerAccess.storedCoordinatesAreValid(-30_000_000, -2048, 30_000_000));
        assertTrue(WaypointServerAccess.storedCoordinatesAreValid(0, 2047, 0));
        assertFalse(WaypointServerAccess.storedCoordinatesAreValid(0, 2048, 0));
        assertFalse(WaypointServerAccess.storedCoordinatesAreValid(Integer.MIN_VALUE, 0, 0));
    }

    @Test
    void onlyTheNetherHasLayersOfSixteenBlocksUpToY89() {
        assertEquals(0, WaypointServerAccess.layerFor("minecraft:overworld", 200));
        assertEquals(0, WaypointServerAccess.layerFor("minecraft:the_end", 40));
        // Pairs of Y and expected layer: 16 blocks per layer from Y 0, with heights below 0 kept
        // at layer 0 and heights of 80 or more kept at layer 5. For example, 79/16 gives 4, while
        // 80 and 120 give 5.
        int[][] netherLayers = {{-10, 0}, {15, 0}, {16, 1}, {40, 2}, {79, 4}, {80, 5}, {89, 5}, {120, 5}};
        for (int[] yAndLayer : netherLayers) {
            assertEquals(yAndLayer[1], WaypointServerAccess.layerFor("minecraft:the_nether", yAndLayer[0]), "Y " + yAndLayer[0]);
        }
    }

    @Test
    void snapshotsDecodeToWhatWasEncoded() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        WaypointSnapshotPacket.encode(new WaypointSnapshotPacket(3L, "minecraft:overworld", 1, List.of(BASE, FORT)), buffer);
        // The packets compare by value, so equality shows that every field, including both
        // waypoint lists, survived the round trip.
        assertEquals(new WaypointSnapshotPacket(3L, "minecraft:overworld", 1, List.of(BASE, FORT)), WaypointSnapshotPacket.decode(buffer));

        // The buffer is reused: the previous decode consumed the first packet, so this one is read
        // from its start.
        AllWaypointsSnapshotPacket.encode(new AllWaypointsSnapshotPacket(3L, List.of(BASE, FORT)), buffer);
        // The icon travels as its ordinal in the last byte; an unknown one decodes as the default icon.
        buffer.setByte(buffer.writerIndex() - 1, 200);
        AllWaypointsSnapshotPacket all = AllWaypointsSnapshotPacket.decode(buffer);
        assertEquals(List.of(BASE, new MapWaypoint(9L, 3L, OWNER, "Fort", "minecraft:the_nether", 2, -30_000_000, 40, 5, WaypointIcon.DEFAULT)),
                all.waypoints());

        // Clearing resets both indices, so the next writes form a fresh packet: map id 3, then a
        // list count of 4097.
        buffer.clear();
        buffer.writeVarLong(3L);
        buffer.writeVarInt(4097);
        // A count of 4097 is refused with an exception before any waypoint is read.
        assertThrows(IllegalArgumentException.class, () -> AllWaypointsSnapshotPacket.decode(buffer));
    }
}
