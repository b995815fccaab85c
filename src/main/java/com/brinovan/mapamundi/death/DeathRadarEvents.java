/*
 * Turns a player's death into a death-radar reward in two phases. captureDeath records the death
 * spot and stores a pending entry in DeathRadarSavedData, chosen by the world map the dying player
 * carries. A map with both death-radar and binding modules gets a last-death waypoint, and a map
 * with only death radar gets a radar item. The respawn, login and periodic tick handlers then call
 * tryComplete, which waits for the stored ready time and then either re-sends the waypoint or
 * places a fresh radar item. The pending entry is removed only on success, so a failed attempt is
 * retried later.
 */
package com.brinovan.mapamundi.death;

import com.brinovan.mapamundi.item.LastDeathRadarItem;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModuleAccess;
import com.brinovan.mapamundi.network.ModNetwork;
import com.brinovan.mapamundi.network.packet.SetWaypointDestinationPacket;
import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.MapWaypointSavedData;
import com.brinovan.mapamundi.waypoint.WaypointServerAccess;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class DeathRadarEvents {
    /**
     * Completion waits this many ticks after the death; a death at game time 1000 becomes ready at
     * 1008.
     */
    private static final long READY_DELAY_TICKS = 8L;
    /**
     * Tick retries run only when tickCount is a multiple of 10, on top of the respawn and login
     * attempts.
     */
    private static final int RETRY_INTERVAL_TICKS = 10;
    private static final int HOTBAR_SIZE = 9;
    private static final int MAIN_INVENTORY_SIZE = 36;
    private static final int DEATH_MASK = MapModule.DEATH_RADAR.mask();
    /**
     * hasAllModules needs every bit of the mask, so a map with death radar but no binding fails
     * this test and falls through to item mode.
     */
    private static final int BOUND_DEATH_MASK = MapModule.DEATH_RADAR.mask() | MapModule.BINDING.mask();

    private DeathRadarEvents() {
    }

    /**
     * Must run while the inventory still holds the maps, because the mode is chosen from what is
     * carried. A bound map wins over a plain death-radar map. With neither, nothing is recorded
     * and old radar items are left in place.
     */
    public static void captureDeath(ServerPlayer player) {
        ServerLevel level = player.level();
        ItemStack boundDeathMap = findPreferredMapWithAllModules(player, BOUND_DEATH_MASK);
        // Flooring rather than casting keeps negative coordinates on the right block: x = -3.2
        // gives -4, where a cast would give -3.
        int blockX = Mth.floor(player.getX());
        int blockY = Mth.floor(player.getY());
        int blockZ = Mth.floor(player.getZ());
        String dimensionId = level.dimension().identifier().toString();
        int layer = MapLayers.forServerPlayer(level, blockY);
        long readyGameTime = level.getGameTime() + READY_DELAY_TICKS;
        DeathRadarSavedData pendingData = DeathRadarSavedData.get(level);

        if (!boundDeathMap.isEmpty()) {
            // Earlier radar items are wiped in both modes before the new pending entry is stored.
            removeOldRadarItems(player.getInventory());
            // The id returned here is what tryCompleteWaypoint later matches with findMapById, so
            // completion needs this same map back in the inventory.
            long mapId = WorldMapItem.ensureMapIdentity(boundDeathMap, level, player);
            MapWaypoint waypoint = MapWaypointSavedData.get(level).upsertLastDeath(
                    mapId,
                    player.getUUID(),
                    localizedLastDeathName(player),
                    dimensionId,
                    layer,
                    blockX,
                    blockY,
                    blockZ);
            // setPending replaces any earlier entry for this player, so a second death before
            // completion overwrites the first.
            pendingData.setPending(player.getUUID(), new DeathRadarSavedData.PendingDeath(
                    DeathRadarSavedData.Mode.WAYPOINT,
                    mapId,
                    waypoint.waypointId(),
                    dimensionId,
                    layer,
                    blockX,
                    blockY,
                    blockZ,
                    readyGameTime));
            return;
        }

        ItemStack deathMap = findPreferredMapWithAllModules(player, DEATH_MASK);
        if (deathMap.isEmpty()) {
            return;
        }

        removeOldRadarItems(player.getInventory());
        // ITEM mode stores -1 for both ids; tryCompleteItem never reads them.
        pendingData.setPending(player.getUUID(), new DeathRadarSavedData.PendingDeath(
                DeathRadarSavedData.Mode.ITEM,
                -1L,
                -1L,
                dimensionId,
                layer,
                blockX,
                blockY,
                blockZ,
                readyGameTime));
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryComplete(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryComplete(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % RETRY_INTERVAL_TICKS != 0) {
            return;
        }

        tryComplete(player);
    }

    /**
     * Shared entry point for all three handlers. Dead or removed players are skipped, so the
     * reward arrives after respawn. An entry also waits while its ready time is in the future:
     * with ready time 1008, a call at game time 1005 does nothing, and the first call at or after
     * 1008 proceeds.
     */
    private static void tryComplete(ServerPlayer player) {
        if (!player.isAlive() || player.isRemoved()) {
            return;
        }

        ServerLevel level = player.level();
        DeathRadarSavedData data = DeathRadarSavedData.get(level);
        DeathRadarSavedData.PendingDeath pending = data.getPending(player.getUUID());
        if (pending == null || level.getGameTime() < pending.readyGameTime()) {
            return;
        }

        if (pending.mode() == DeathRadarSavedData.Mode.WAYPOINT) {
            tryCompleteWaypoint(player, data, pending);
            return;
        }

        tryCompleteItem(player, data, pending);
    }

    /**
     * Needs the exact map recorded at death, still carrying both modules. Otherwise it returns
     * with the entry kept and tries again on the next 10-tick retry until the map is back.
     */
    private static void tryCompleteWaypoint(ServerPlayer player, DeathRadarSavedData data, DeathRadarSavedData.PendingDeath pending) {
        ItemStack map = findMapById(player.getInventory(), pending.mapId());
        if (map.isEmpty() || !hasAllModules(map, BOUND_DEATH_MASK)) {
            return;
        }

        MapWaypoint waypoint = MapWaypointSavedData.get(player.level()).getWaypoint(pending.mapId(), pending.waypointId());
        // If the waypoint was deleted in the meantime, it is recreated from the position saved at
        // death, not from where the player stands now.
        if (waypoint == null) {
            waypoint = MapWaypointSavedData.get(player.level()).upsertLastDeath(
                    pending.mapId(),
                    player.getUUID(),
                    localizedLastDeathName(player),
                    pending.dimensionId(),
                    pending.layer(),
                    pending.blockX(),
                    pending.blockY(),
                    pending.blockZ());
        }

        WaypointServerAccess.sendSnapshot(player, pending.mapId(), waypoint.dimensionId(), waypoint.layer());
        WaypointServerAccess.sendAllSnapshot(player, pending.mapId());
        ModNetwork.sendToPlayer(player, SetWaypointDestinationPacket.mark(waypoint));
        // The entry is dropped only after both snapshots and the destination packet have been
        // sent.
        data.removePending(player.getUUID());
        player.sendSystemMessage(Component.translatable("message.mapamundi.death_radar.waypoint_created"));
    }

    private static void tryCompleteItem(ServerPlayer player, DeathRadarSavedData data, DeathRadarSavedData.PendingDeath pending) {
        Inventory inventory = player.getInventory();
        // A new radar is built on every attempt from the stored position; placeIfEmpty stores a
        // copy, so this instance itself never enters the inventory.
        ItemStack radar = LastDeathRadarItem.create(
                player.getUUID(),
                pending.dimensionId(),
                pending.layer(),
                pending.blockX(),
                pending.blockY(),
                pending.blockZ());
        // With no free slot the entry stays pending, so the overlay message repeats on every
        // 10-tick retry until space appears.
        if (!placeInPreferredOrder(inventory, radar)) {
            player.sendOverlayMessage(Component.translatable("message.mapamundi.death_radar.inventory_full"));
            return;
        }

        // Marks the inventory changed and broadcasts the menu so the new item reaches the client
        // before the destination is cleared and the entry removed.
        inventory.setChanged();
        player.inventoryMenu.broadcastChanges();
        ModNetwork.sendToPlayer(player, SetWaypointDestinationPacket.clearDestination());
        data.removePending(player.getUUID());
        player.sendSystemMessage(Component.translatable("message.mapamundi.death_radar.item_received"));
    }

    // Search order: selected slot, rest of hotbar, offhand, main inventory, then any remaining slots.
    private static ItemStack findPreferredMapWithAllModules(ServerPlayer player, int requiredMask) {
        Inventory inventory = player.getInventory();
        int selected = inventory.getSelectedSlot();

        ItemStack selectedStack = inventory.getItem(selected);
        if (hasAllModules(selectedStack, requiredMask)) {
            return selectedStack;
        }

        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            if (slot == selected) {
                continue;
            }

            ItemStack stack = inventory.getItem(slot);
            if (hasAllModules(stack, requiredMask)) {
                return stack;
            }
        }

        ItemStack offhand = player.getOffhandItem();
        if (hasAllModules(offhand, requiredMask)) {
            return offhand;
        }

        // Clamping keeps the loop in range if the container has fewer than 36 slots; any slots
        // beyond 36 are scanned last by the next loop.
        int mainEnd = Math.min(MAIN_INVENTORY_SIZE, inventory.getContainerSize());
        for (int slot = HOTBAR_SIZE; slot < mainEnd; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (hasAllModules(stack, requiredMask)) {
                return stack;
            }
        }

        for (int slot = mainEnd; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (hasAllModules(stack, requiredMask)) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Scans every slot in index order and returns the first world map whose id equals mapId; the
     * caller checks modules separately.
     */
    private static ItemStack findMapById(Inventory inventory, long mapId) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ModItems.WORLD_MAP.get()) && WorldMapItem.getMapId(stack) == mapId) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean hasAllModules(ItemStack stack, int requiredMask) {
        // Empty stacks and non-map items fail the item check, so the module query only ever sees
        // world maps.
        return stack.is(ModItems.WORLD_MAP.get()) && ModuleAccess.hasAllServer(stack, requiredMask);
    }

    // Placement order: selected slot, rest of hotbar, offhand (last slot), then main inventory.
    private static boolean placeInPreferredOrder(Inventory inventory, ItemStack radar) {
        // Only empty slots are filled; the radar never stacks onto or replaces an existing item.
        int selected = inventory.getSelectedSlot();
        if (placeIfEmpty(inventory, selected, radar)) {
            return true;
        }

        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            if (slot != selected && placeIfEmpty(inventory, slot, radar)) {
                return true;
            }
        }

        int offhandSlot = inventory.getContainerSize() - 1;
        if (placeIfEmpty(inventory, offhandSlot, radar)) {
            return true;
        }

        // Slots between 36 and the last slot are not tried, so once the listed slots are full this
        // returns false.
        int mainEnd = Math.min(MAIN_INVENTORY_SIZE, inventory.getContainerSize());
        for (int slot = HOTBAR_SIZE; slot < mainEnd; slot++) {
            if (placeIfEmpty(inventory, slot, radar)) {
                return true;
            }
        }
        return false;
    }

    private static boolean placeIfEmpty(Inventory inventory, int slot, ItemStack stack) {
        // The range check turns a negative index, such as an offhand index of -1 on an empty
        // container, into a plain false instead of an exception.
        if (slot < 0 || slot >= inventory.getContainerSize() || !inventory.getItem(slot).isEmpty()) {
            return false;
        }

        // Stores a copy so the caller's stack is left untouched and can be offered to the next
        // slot.
        inventory.setItem(slot, stack.copy());
        return true;
    }

    private static void removeOldRadarItems(Inventory inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(ModItems.LAST_DEATH_RADAR.get())) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        // Runs once after the loop even if nothing was removed.
        inventory.setChanged();
    }

    private static String localizedLastDeathName(ServerPlayer player) {
        // Only the locale prefix is checked: any es_ language gets the Spanish name and every
        // other gets the English one, and the result is fixed into the waypoint when it is
        // created.
        String language = player.getLanguage().toLowerCase(Locale.ROOT);
        return language.startsWith("es_") ? "Última Muerte" : "Last Death";
    }
}
