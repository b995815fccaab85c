/*
 * Keeps bound world maps from being dropped when a server player dies. These are world map items
 * with the binding module enabled on the server. On death, unless keepInventory is on, each bound
 * map is cleared from its slot and stored as a one-count copy in BoundMapRecoverySavedData, keyed
 * by the player's UUID. Respawn, login and a once-per-second player tick all call tryRestore,
 * which returns the ready entries to free slots. Whatever is still pending is written back to the
 * same store, so a full inventory just delays the return.
 */
package com.brinovan.mapamundi.binding;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.death.DeathRadarEvents;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModuleAccess;
import com.brinovan.mapamundi.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = MapamundiMod.MOD_ID)
public final class BindingModuleEvents {
    /**
     * A map captured at game time 1000 becomes ready at 1005. Attempts before then keep the entry
     * pending.
     */
    private static final long RESTORE_DELAY_TICKS = 5L;
    private static final int RETRY_INTERVAL_TICKS = 20;
    /**
     * Slots 0 to 35 are the main inventory. The first nine of them are the hotbar.
     */
    private static final int MAIN_INVENTORY_SIZE = 36;
    private static final int HOTBAR_SIZE = 9;

    private BindingModuleEvents() {
    }

    /**
     * LOWEST priority makes this handler run after handlers registered at higher priorities for
     * the same death event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.level();
        // The death is recorded for the radar before the keepInventory check, so it happens
        // whether or not maps are captured.
        DeathRadarEvents.captureDeath(player);
        if (level.getServer().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return;
        }

        Inventory inventory = player.getInventory();
        List<BoundMapRecoverySavedData.PendingBoundMap> captured = new ArrayList<>();
        Set<Long> capturedMapIds = new HashSet<>();
        long readyGameTime = level.getGameTime() + RESTORE_DELAY_TICKS;

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!isBoundMap(stack)) {
                continue;
            }

            long mapId = WorldMapItem.ensureMapIdentity(stack, level, player);
            // Only the first stack with a given map id is stored. Every bound stack's slot is
            // cleared, including later stacks with the same id, and only one item is kept even
            // when the stack held more.
            if (capturedMapIds.add(mapId)) {
                ItemStack protectedStack = stack.copy();
                protectedStack.setCount(1);
                captured.add(new BoundMapRecoverySavedData.PendingBoundMap(mapId, protectedStack, slot, readyGameTime));
            }
            inventory.setItem(slot, ItemStack.EMPTY);
        }

        // If the list is empty, no bound map was found and no slot was cleared, so the inventory
        // is not marked changed.
        if (captured.isEmpty()) {
            return;
        }
        inventory.setChanged();
        BoundMapRecoverySavedData.get(level).addPending(player.getUUID(), captured);
        MapamundiMod.LOGGER.debug("Protegidos {} Mapamundis vinculados de {}", captured.size(), player.getName().getString());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryRestore(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tryRestore(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount modulo 20 limits the retry to about once per second of server ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % RETRY_INTERVAL_TICKS != 0) {
            return;
        }
        tryRestore(player);
    }

    private static void tryRestore(ServerPlayer player) {
        // Dead or removed players are skipped. Entries stay pending until a later call sees a
        // living player.
        if (!player.isAlive() || player.isRemoved()) {
            return;
        }

        ServerLevel level = player.level();
        BoundMapRecoverySavedData data = BoundMapRecoverySavedData.get(level);
        if (!data.hasPending(player.getUUID())) {
            return;
        }

        // getPending returns copies, so this pass cannot alter the stored entries until
        // replacePending writes the result.
        List<BoundMapRecoverySavedData.PendingBoundMap> pending = data.getPending(player.getUUID());
        if (pending.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        Set<Long> existingMapIds = collectMapIds(player.getInventory());
        List<BoundMapRecoverySavedData.PendingBoundMap> remaining = new ArrayList<>();
        int restoredCount = 0;
        int discardedDuplicateCount = 0;
        boolean blockedByFullInventory = false;

        for (BoundMapRecoverySavedData.PendingBoundMap protectedMap : pending) {
            // The duplicate check runs before the readiness check. An entry whose id already sits
            // in the inventory is discarded even if it is not ready yet, and it is not carried
            // into remaining.
            if (existingMapIds.contains(protectedMap.mapId())) {
                discardedDuplicateCount++;
                continue;
            }

            if (gameTime < protectedMap.readyGameTime()) {
                remaining.add(protectedMap);
                continue;
            }

            ItemStack stack = protectedMap.stack().copy();
            // An entry whose stack no longer counts as a bound map is neither restored nor kept,
            // so it leaves storage.
            if (!isBoundMap(stack)) {
                continue;
            }

            if (placeInPreferredOrder(player, stack, protectedMap.preferredSlot())) {
                // Recording the id stops a second pending entry with the same id from also being
                // restored in this pass.
                existingMapIds.add(protectedMap.mapId());
                restoredCount++;
            } else {
                remaining.add(protectedMap);
                blockedByFullInventory = true;
            }
        }

        // An empty remaining list makes replacePending drop the player's entry entirely.
        data.replacePending(player.getUUID(), remaining);
        if (restoredCount > 0) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(Component.translatable("message.mapamundi.binding.restored", restoredCount));
        }
        // The full-inventory notice appears only when nothing at all was placed. Because the tick
        // retries every 20 ticks, it repeats while the inventory stays full.
        if (blockedByFullInventory && restoredCount == 0) {
            player.sendOverlayMessage(Component.translatable("message.mapamundi.binding.inventory_full"));
        }
        if (discardedDuplicateCount > 0) {
            MapamundiMod.LOGGER.debug("Descartadas {} recuperaciones duplicadas para {}", discardedDuplicateCount, player.getName().getString());
        }
    }

    // Tries the original slot first, then the hotbar, the offhand and finally the rest of the main inventory.
    private static boolean placeInPreferredOrder(ServerPlayer player, ItemStack stack, int preferredSlot) {
        Inventory inventory = player.getInventory();
        // The last container slot is treated as the offhand.
        int offhandSlot = inventory.getContainerSize() - 1;

        // Example: a map taken from slot 20 goes back to slot 20 if that slot is empty. Otherwise
        // it tries hotbar 0 to 8, then the offhand, then 9 to 35, skipping 20.
        if (isRestorableSlot(preferredSlot, offhandSlot) && placeIfEmpty(inventory, preferredSlot, stack)) {
            return true;
        }
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            if (slot != preferredSlot && placeIfEmpty(inventory, slot, stack)) {
                return true;
            }
        }
        if (offhandSlot != preferredSlot && placeIfEmpty(inventory, offhandSlot, stack)) {
            return true;
        }
        // The min keeps the loop inside inventories with fewer than 36 slots.
        int mainInventoryEnd = Math.min(MAIN_INVENTORY_SIZE, inventory.getContainerSize());
        for (int slot = HOTBAR_SIZE; slot < mainInventoryEnd; slot++) {
            if (slot != preferredSlot && placeIfEmpty(inventory, slot, stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean placeIfEmpty(Inventory inventory, int slot, ItemStack stack) {
        if (slot < 0 || slot >= inventory.getContainerSize() || !inventory.getItem(slot).isEmpty()) {
            return false;
        }
        // The copy keeps the placed item separate from the caller's stack.
        inventory.setItem(slot, stack.copy());
        return true;
    }

    private static boolean isRestorableSlot(int slot, int offhandSlot) {
        // && binds tighter than ||, so this accepts slots 0 to 35 or the offhand slot. Other slots
        // fall through to the fallback order.
        return slot >= 0 && slot < MAIN_INVENTORY_SIZE || slot == offhandSlot;
    }

    private static Set<Long> collectMapIds(Inventory inventory) {
        Set<Long> mapIds = new HashSet<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Any world map counts here, whether or not its binding module is enabled.
            if (stack.is(ModItems.WORLD_MAP.get())) {
                long mapId = WorldMapItem.getMapId(stack);
                // Ids of zero or less are treated as having no identity and are never matched.
                if (mapId > 0L) {
                    mapIds.add(mapId);
                }
            }
        }
        return mapIds;
    }

    private static boolean isBoundMap(ItemStack stack) {
        // Both the item type and the server-side binding module check must pass.
        return stack.is(ModItems.WORLD_MAP.get()) && ModuleAccess.isEnabledServer(stack, MapModule.BINDING);
    }
}
