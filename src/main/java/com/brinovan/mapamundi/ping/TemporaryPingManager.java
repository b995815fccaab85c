/*
 * Holds at most one temporary ping per player on the server and keeps every online player's view
 * of those pings up to date. A ping is placed on the block a player looks at, and only while a
 * world map item sits in their hotbar. handleAction places, moves or toggles off the caller's ping
 * and then forces a sync. The tick handler drops expired pings every tick. Every five ticks it
 * sends each player a snapshot filtered by dimension, range and the optional team rule, skipping
 * viewers whose content hash has not changed. ACTIVE, LAST_SENT_HASH and lastSyncTick are static
 * state shared by all handlers and are reset when the server stops.
 */
package com.brinovan.mapamundi.ping;

import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.TemporaryPingSnapshotPacket;
import com.brinovan.mapamundi.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class TemporaryPingManager {
    /**
     * Ping lifetime in server ticks; at the standard 20 ticks per second this is five seconds.
     */
    public static final int DURATION_TICKS = 100;
    private static final int SYNC_INTERVAL_TICKS = 5;
    /**
     * Ray length in blocks when picking a ping target.
     */
    private static final double MAX_TARGET_DISTANCE = 128.0D;

    /**
     * Keyed by owner UUID, so a player has at most one active ping and placing another replaces
     * it.
     */
    private static final Map<UUID, ActivePing> ACTIVE = new HashMap<>();
    /**
     * Hash of the last snapshot sent to each viewer, compared in syncAll to avoid resending
     * identical content.
     */
    private static final Map<UUID, Integer> LAST_SENT_HASH = new HashMap<>();
    /**
     * Starts at minus the interval so that at tick 0 the check 0 - (-5) >= 5 already passes and
     * the first tick syncs.
     */
    private static int lastSyncTick = -SYNC_INTERVAL_TICKS;

    private TemporaryPingManager() {
    }

    /**
     * Acting again on the block where the player's own ping already sits, in the same dimension,
     * removes it. Any other target replaces it with a fresh ping. The call does nothing when pings
     * are disabled, no map is in the hotbar or the ray hits no block.
     */
    public static void handleAction(ServerPlayer player) {
        if (player == null || !MapamundiServerConfig.temporaryPingsEnabled() || !hasMapamundiInHotbar(player)) {
            return;
        }

        BlockPos target = rayTraceTarget(player);
        if (target == null) {
            return;
        }

        UUID ownerId = player.getUUID();
        String dimensionId = player.level().dimension().identifier().toString();
        ActivePing current = ACTIVE.get(ownerId);

        if (current != null
                && current.dimensionId.equals(dimensionId)
                && current.blockPos.equals(target)) {
            ACTIVE.remove(ownerId);
        } else {
            // Expiry is absolute. A ping placed at server tick 1000 expires at 1100 and is dropped
            // on the first tick where expiresAtTick <= tick.
            int expiresAt = player.level().getServer().getTickCount() + DURATION_TICKS;
            ACTIVE.put(ownerId, new ActivePing(ownerId, player.getName().getString(), dimensionId, target, expiresAt));
        }

        // Forced so every viewer sees the change at once, even if the hash matches, instead of
        // waiting up to five ticks.
        syncAll(player.level().getServer(), true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        if (!MapamundiServerConfig.temporaryPingsEnabled()) {
            // The emptiness check makes this branch send empty snapshots once after the feature is
            // switched off, not on every tick. The empty snapshots let clients drop pings they
            // were already showing.
            if (!ACTIVE.isEmpty() || !LAST_SENT_HASH.isEmpty()) {
                ACTIVE.clear();
                sendEmptySnapshots(server);
                LAST_SENT_HASH.clear();
            }
            return;
        }

        // Expiry runs every tick, but viewers only learn of it at the next interval sync, which
        // sends the shorter list.
        ACTIVE.values().removeIf(ping -> ping.expiresAtTick <= tick);

        // Example: with the last sync at tick 40, the next one happens at tick 45.
        if (tick - lastSyncTick >= SYNC_INTERVAL_TICKS) {
            lastSyncTick = tick;
            syncAll(server, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A resync is needed only if the leaving player owned a ping. Their hash entry is dropped
        // either way, so a later login compares against the default again.
        boolean changed = ACTIVE.remove(player.getUUID()) != null;
        LAST_SENT_HASH.remove(player.getUUID());
        if (changed && player.level().getServer() != null) {
            syncAll(player.level().getServer(), true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static fields outlive one server run in the same JVM. Resetting here keeps pings, hashes
        // and the sync tick from carrying into the next world.
        ACTIVE.clear();
        LAST_SENT_HASH.clear();
        lastSyncTick = -SYNC_INTERVAL_TICKS;
    }

    private static void sendEmptySnapshots(MinecraftServer server) {
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            ModNetwork.sendToPlayer(viewer, new TemporaryPingSnapshotPacket(List.of()));
        }
    }

    /**
     * Builds each online player's visible list and hashes it. The snapshot packet is sent when
     * force is true or when that hash differs from the one last sent to that viewer.
     */
    private static void syncAll(MinecraftServer server, boolean force) {
        if (server == null) {
            return;
        }

        int currentTick = server.getTickCount();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            List<TemporaryPingData> visible = visibleFor(viewer, server, currentTick);
            int hash = visibilityHash(visible);
            // Remaining ticks are not part of the hash, so a countdown alone never triggers a
            // resend. A viewer without an entry compares against 0, and an empty list hashes to 1,
            // so such a viewer still receives an empty snapshot.
            if (!force && LAST_SENT_HASH.getOrDefault(viewer.getUUID(), 0) == hash) {
                continue;
            }
            LAST_SENT_HASH.put(viewer.getUUID(), hash);
            ModNetwork.sendToPlayer(viewer, new TemporaryPingSnapshotPacket(visible));
        }
    }

    /**
     * Uses the 31-multiplier scheme of List.hashCode over owner, dimension and block coordinates.
     * The result depends on order, which is why visibleFor sorts by owner before this is computed.
     */
    private static int visibilityHash(List<TemporaryPingData> visible) {
        int hash = 1;
        for (TemporaryPingData ping : visible) {
            hash = 31 * hash + ping.ownerId().hashCode();
            hash = 31 * hash + ping.dimensionId().hashCode();
            hash = 31 * hash + ping.blockX();
            hash = 31 * hash + ping.blockY();
            hash = 31 * hash + ping.blockZ();
        }
        return hash;
    }

    /**
     * A ping is included when it is in the viewer's dimension, not yet expired and its owner is
     * online. Unless the viewer owns it, the owner must also be within range and, in team-only
     * mode, on the same team. Range is measured horizontally to the owner's current position, not
     * to the ping's block.
     */
    private static List<TemporaryPingData> visibleFor(ServerPlayer viewer, MinecraftServer server, int currentTick) {
        List<TemporaryPingData> result = new ArrayList<>();
        String viewerDimension = viewer.level().dimension().identifier().toString();
        // Example: a range of 8 chunks is 128 blocks, giving a squared limit of 16384, which is
        // compared with squared distance to avoid a square root.
        double rangeBlocks = MapamundiServerConfig.temporaryPingRangeChunks() * 16.0D;
        double rangeSquared = rangeBlocks * rangeBlocks;

        for (ActivePing ping : ACTIVE.values()) {
            if (!ping.dimensionId.equals(viewerDimension) || ping.expiresAtTick <= currentTick) {
                continue;
            }

            // Pings of offline owners are left out even before onLogout removes them from ACTIVE.
            ServerPlayer owner = server.getPlayerList().getPlayer(ping.ownerId);
            if (owner == null) {
                continue;
            }

            if (!viewer.getUUID().equals(ping.ownerId)) {
                double dx = viewer.getX() - owner.getX();
                double dz = viewer.getZ() - owner.getZ();
                if (dx * dx + dz * dz > rangeSquared) {
                    continue;
                }
                if (MapamundiServerConfig.temporaryPingsTeamOnly() && !sameTeam(owner, viewer)) {
                    continue;
                }
            }

            result.add(new TemporaryPingData(
                    ping.ownerId,
                    ping.ownerName,
                    ping.dimensionId,
                    ping.blockPos.getX(),
                    ping.blockPos.getY(),
                    ping.blockPos.getZ(),
                    ping.expiresAtTick - currentTick
            ));
        }

        // Sorting by owner UUID gives every sync the same order for the same set of pings, which
        // keeps visibilityHash stable.
        result.sort(Comparator.comparing(TemporaryPingData::ownerId));
        return List.copyOf(result);
    }

    private static boolean sameTeam(ServerPlayer first, ServerPlayer second) {
        PlayerTeam firstTeam = first.getTeam();
        PlayerTeam secondTeam = second.getTeam();
        // A player without a team never matches, so in team-only mode they see only their own
        // ping.
        return firstTeam != null
                && secondTeam != null
                && firstTeam.getName().equals(secondTeam.getName());
    }

    /**
     * Slots 0 through 8 are the hotbar; the rest of the inventory does not count.
     */
    private static boolean hasMapamundiInHotbar(ServerPlayer player) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.WORLD_MAP.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Casts a ray from the eyes against block outlines, ignoring fluids, and stops at the first
     * block hit. It returns the position above that block whichever face was struck, or null when
     * nothing is hit within 128 blocks.
     */
    private static BlockPos rayTraceTarget(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(MAX_TARGET_DISTANCE));
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));

        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        return hit.getBlockPos().above();
    }

    /**
     * Ping as stored on the server, with an absolute expiry tick that visibleFor turns into
     * remaining ticks for each snapshot.
     */
    private record ActivePing(
            UUID ownerId,
            String ownerName,
            String dimensionId,
            BlockPos blockPos,
            int expiresAtTick
    ) {
    }
}
