/*
 * Checks, without the host, the two forms the server rules take. One is the TOML file read through
 * MapamundiServerConfig.SPEC, including an old file that has only the dimension flag. The other is
 * the snapshot packet, whose module policies are packed into one int.
 */
package com.brinovan.mapamundi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;
import com.brinovan.mapamundi.network.packet.ServerRulesSnapshotPacket;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the operator commands and the rules sync rest on. */
class ServerRulesTest {
    /**
     * Holds two or three modules for each of the three policies. It is copied into an EnumMap so
     * it can be compared with the map the config returns.
     */
    private static final Map<MapModule, ModulePolicy> POLICIES = new EnumMap<>(Map.of(
            MapModule.PASSIVE_NEUTRAL_RADAR, ModulePolicy.REQUIRED, MapModule.HOSTILE_RADAR, ModulePolicy.DISABLED,
            MapModule.PLAYER_RADAR, ModulePolicy.BUILT_IN, MapModule.BINDING, ModulePolicy.DISABLED,
            MapModule.DEATH_RADAR, ModulePolicy.BUILT_IN, MapModule.NETHER, ModulePolicy.REQUIRED, MapModule.END, ModulePolicy.DISABLED));

    @Test
    void aPolicyChangeRoundTripsThroughTheTomlFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("mapamundi-server.toml");
        // A file from before the [modules] table, where the old flag turns a required Nether into built in.
        Files.writeString(file, "require_dimension_modules = false\n");
        // The spec is static, so the unload in finally keeps this file from staying loaded for
        // other tests, even when an assertion fails.
        try {
            MapamundiServerConfig.SPEC.loadFrom(file);
            assertEquals(ModulePolicy.BUILT_IN, MapamundiServerConfig.modulePolicy(MapModule.NETHER));

            // The save writes the whole policy map, so Nether moves from the legacy BUILT_IN to
            // REQUIRED and the flag is written as true.
            MapamundiServerConfig.updateAndSave(MapamundiServerConfig.ExplorationFuelMode.PAPER, "minecraft:stone", POLICIES, true, 7, false);
            // Unloading and loading again makes the checks below read the file rather than the
            // values that were just set in memory.
            MapamundiServerConfig.SPEC.unload();
            MapamundiServerConfig.SPEC.loadFrom(file);

            assertEquals(POLICIES, MapamundiServerConfig.modulePolicies());
            String toml = Files.readString(file);
            assertTrue(toml.contains("require_dimension_modules = true") && toml.contains("hostile_radar = \"DISABLED\"")
                    && toml.contains("nether = \"REQUIRED\""), toml);
        } finally {
            MapamundiServerConfig.SPEC.unload();
        }
    }

    @Test
    void theSnapshotsPackedPoliciesDecodeToTheSamePolicies() {
        ServerRulesSnapshotPacket sent = new ServerRulesSnapshotPacket(MapamundiServerConfig.ExplorationFuelMode.MAPS, "minecraft:emerald",
                ModulePolicy.pack(POLICIES::get), false, 3, true);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        ServerRulesSnapshotPacket.encode(sent, buffer);
        // decode reads back what encode wrote into the same buffer.
        ServerRulesSnapshotPacket received = ServerRulesSnapshotPacket.decode(buffer);

        assertEquals(sent, received);
        // Each module's policy must survive packing into one int and back, beyond the packet's own
        // equality.
        for (MapModule module : MapModule.values()) {
            assertEquals(POLICIES.get(module), received.modulePolicy(module), module.name());
        }
    }
}
