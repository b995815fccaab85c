/*
 * Ties a map item stack to an entry in MapamundiSavedData through a positive id in its custom-data
 * tag. The tag also holds a data-version number, a cached fuel-exhaustion flag and optional debug
 * values. The id is assigned lazily: crafting and every server inventory tick call
 * ensureMapIdentity, which creates a saved-data map on first use and otherwise ensures the
 * existing entry exists. Each writer reads the tag from ItemCustomData, changes its own keys and
 * writes the whole tag back with replace. The fuel flag is refreshed from saved data about once a
 * second, and the tooltip reads only that cached flag.
 */
package com.brinovan.mapamundi.item;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.client.ClientScreenHooks;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.map.MapamundiSavedData;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.WorldMapModules;
import com.brinovan.mapamundi.util.ItemCustomData;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The physical map item. The stack carries its map identity and status flags; the map contents
 * live in saved data.
 */
public final class WorldMapItem extends Item {
    public static final String TAG_MAP_ID = "MapamundiId";
    public static final String TAG_DATA_VERSION = "MapamundiDataVersion";
    private static final String TAG_DEBUG_EXPLORED_CELLS = "MapamundiDebugExploredCells";
    private static final String TAG_DEBUG_TILE_COUNT = "MapamundiDebugTileCount";
    private static final String TAG_DEBUG_DIMENSION = "MapamundiDebugDimension";
    private static final String TAG_DEBUG_SAMPLING_SUPPORTED = "MapamundiDebugSamplingSupported";
    private static final String TAG_EXPLORATION_FUEL_EXHAUSTED = "MapamundiExplorationFuelExhausted";
    /**
     * Written whenever an id is assigned, and restored by ensureItemDataVersion when the stored
     * value differs.
     */
    public static final int CURRENT_DATA_VERSION = 3;
    /**
     * Sentinel that getMapId returns for both absent and non-positive ids. Callers test for a
     * valid id with > 0.
     */
    public static final long NO_MAP_ID = -1L;

    public WorldMapItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Any slot change or change of item type always re-plays the equip animation.
        if (slotChanged) return true;
        if (!ItemStack.isSameItem(oldStack, newStack)) return true;
        // Other component changes on the same map do not re-equip; a different map id does.
        return getMapId(oldStack) != getMapId(newStack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen opens only on the client side; both sides report success.
        if (level.isClientSide()) ClientScreenHooks.openWorldMap(stack);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onCraftedBy(ItemStack stack, Player player) {
        super.onCraftedBy(stack, player);
        // Identity is only assigned on the server with a server player, so crafting on the client
        // changes nothing here.
        if (player.level() instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            ensureMapIdentity(stack, serverLevel, serverPlayer);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        super.inventoryTick(stack, level, entity, slot);
        if (!(entity instanceof ServerPlayer player)) return;

        // Runs every tick, so any map held by a server player gets an id even if onCraftedBy never
        // ran for it.
        long mapId = ensureMapIdentity(stack, level, player);
        // Refresh the fuel flag about once per second, staggered by map id.
        if (Math.floorMod(level.getGameTime() + mapId, 20L) == 0L) {
            // With mapId 7, floorMod(game time + 7, 20) is 0 at game time 13, 33, 53 and so on.
            // Maps with different ids therefore sync on different ticks.
            syncFuelStateFlag(stack, level);
        }
    }

    /**
     * Returns a positive id in every path. It either reuses the stack's id or allocates a new one
     * from saved data for the given player, game time and dimension.
     */
    public static long ensureMapIdentity(ItemStack stack, ServerLevel level, ServerPlayer player) {
        MapamundiSavedData data = MapamundiSavedData.get(level);
        long existingId = getMapId(stack);
        // An existing id is re-registered with saved data in case its entry is absent. The stack's
        // version is brought up to date, and any debug keys on it are removed.
        if (existingId > 0L) {
            data.ensureMapExists(existingId, player.getUUID(), level.getGameTime(), level.dimension());
            ensureItemDataVersion(stack);
            stripLegacyDebugData(stack);
            return existingId;
        }

        // The fresh-id path writes only the id and version. It does not strip debug keys or the
        // fuel flag.
        long allocatedId = data.createMap(player.getUUID(), level.getGameTime(), level.dimension());
        CompoundTag tag = ItemCustomData.copy(stack);
        tag.putLong(TAG_MAP_ID, allocatedId);
        tag.putInt(TAG_DATA_VERSION, CURRENT_DATA_VERSION);
        ItemCustomData.replace(stack, tag);
        MapamundiMod.LOGGER.debug("Mapamundi ID {} asignado a {}", allocatedId, player.getName().getString());
        return allocatedId;
    }

    public static void assignMapIdentity(ItemStack stack, long mapId) {
        // Non-positive ids are refused because getMapId would read them back as NO_MAP_ID.
        if (mapId <= 0L) throw new IllegalArgumentException("MapamundiId inválido: " + mapId);
        CompoundTag tag = ItemCustomData.copy(stack);
        tag.putLong(TAG_MAP_ID, mapId);
        tag.putInt(TAG_DATA_VERSION, CURRENT_DATA_VERSION);
        // Drop stale debug telemetry and the fuel flag from the previous identity.
        tag.remove(TAG_DEBUG_EXPLORED_CELLS);
        tag.remove(TAG_DEBUG_TILE_COUNT);
        tag.remove(TAG_DEBUG_DIMENSION);
        tag.remove(TAG_DEBUG_SAMPLING_SUPPORTED);
        tag.remove(TAG_EXPLORATION_FUEL_EXHAUSTED);
        ItemCustomData.replace(stack, tag);
    }

    /**
     * Reads the exhaustion flag cached on the item, without touching saved data.
     */
    public static boolean isFuelExhausted(ItemStack stack) {
        // A missing key reads as false, matching how setFuelExhaustedFlag stores false by removing
        // the key.
        return ItemCustomData.copy(stack).getBooleanOr(TAG_EXPLORATION_FUEL_EXHAUSTED, false);
    }

    /** Refreshes the exhaustion flag from the map's saved exploration state. */
    public static void syncFuelStateFlag(ItemStack stack, ServerLevel level) {
        long mapId = getMapId(stack);
        // Stacks without a valid id are left untouched.
        if (mapId <= 0L) return;

        // When exploration is not limited, the flag is always cleared. Otherwise it is set once
        // saved data reports zero or fewer remaining chunks for this map.
        boolean exhausted = MapamundiServerConfig.isExplorationLimited()
                && MapamundiSavedData.get(level).getRemainingExplorationChunks(mapId) <= 0L;
        setFuelExhaustedFlag(stack, exhausted);
    }

    /**
     * Updates the exhaustion flag on every stack of the given map in the player's inventory.
     */
    public static void setFuelExhaustedForPlayerMaps(ServerPlayer player, long mapId, boolean exhausted) {
        // A null player or an invalid id makes this a no-op.
        if (player == null || mapId <= 0L) return;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            // Matches by map id, so every copy of the same map in any inventory slot is updated,
            // not just the held one.
            if (candidate.getItem() instanceof WorldMapItem && getMapId(candidate) == mapId) {
                setFuelExhaustedFlag(candidate, exhausted);
            }
        }
    }

    /**
     * Writes the exhaustion flag without disturbing other entries in the custom-data tag.
     * A false flag is stored as absent; unchanged state is not rewritten.
     */
    public static void setFuelExhaustedFlag(ItemStack stack, boolean exhausted) {
        CompoundTag tag = ItemCustomData.copy(stack);
        boolean current = tag.getBooleanOr(TAG_EXPLORATION_FUEL_EXHAUSTED, false);
        // Skips the write only when nothing would change. Example: exhausted = false with a stored
        // false value gives current == exhausted, but the key is present, so it is still removed.
        if (current == exhausted && (exhausted || tag.get(TAG_EXPLORATION_FUEL_EXHAUSTED) == null)) return;

        if (exhausted) {
            tag.putBoolean(TAG_EXPLORATION_FUEL_EXHAUSTED, true);
        } else {
            tag.remove(TAG_EXPLORATION_FUEL_EXHAUSTED);
        }
        ItemCustomData.replace(stack, tag);
    }

    public static long getMapId(ItemStack stack) {
        CompoundTag tag = ItemCustomData.copy(stack);
        // An absent key and a stored value of 0 or less both become NO_MAP_ID.
        if (tag.get(TAG_MAP_ID) == null) return NO_MAP_ID;

        long value = tag.getLongOr(TAG_MAP_ID, NO_MAP_ID);
        return value > 0L ? value : NO_MAP_ID;
    }

    public static boolean hasMapId(ItemStack stack) {
        return getMapId(stack) > 0L;
    }

    public static int getDataVersion(ItemStack stack) {
        CompoundTag tag = ItemCustomData.copy(stack);
        // Stacks written before any version was stored report 0.
        if (tag.get(TAG_DATA_VERSION) == null) return 0;
        return tag.getIntOr(TAG_DATA_VERSION, 0);
    }

    public static long getDebugExploredCells(ItemStack stack) {
        return ItemCustomData.copy(stack).getLongOr(TAG_DEBUG_EXPLORED_CELLS, 0L);
    }

    public static int getDebugTileCount(ItemStack stack) {
        return ItemCustomData.copy(stack).getIntOr(TAG_DEBUG_TILE_COUNT, 0);
    }

    public static String getDebugDimension(ItemStack stack) {
        return ItemCustomData.copy(stack).getStringOr(TAG_DEBUG_DIMENSION, "");
    }

    public static boolean isDebugSamplingSupported(ItemStack stack) {
        CompoundTag tag = ItemCustomData.copy(stack);
        // Defaults to true when the key is absent.
        return tag.get(TAG_DEBUG_SAMPLING_SUPPORTED) == null
                || tag.getBooleanOr(TAG_DEBUG_SAMPLING_SUPPORTED, true);
    }

    /** Stores exploration debug metadata on the item. */
    public static void updateExplorationDebug(
            ItemStack stack,
            long exploredCells,
            int tileCount,
            String dimensionId,
            boolean samplingSupported
    ) {
        // Each putXIfChanged helper writes a key only when it is absent or holds a different
        // value.
        CompoundTag tag = ItemCustomData.copy(stack);
        putLongIfChanged(tag, TAG_DEBUG_EXPLORED_CELLS, exploredCells);
        putIntIfChanged(tag, TAG_DEBUG_TILE_COUNT, tileCount);
        putStringIfChanged(tag, TAG_DEBUG_DIMENSION, dimensionId);
        putBooleanIfChanged(tag, TAG_DEBUG_SAMPLING_SUPPORTED, samplingSupported);
        ItemCustomData.replace(stack, tag);
    }

    private static void ensureItemDataVersion(ItemStack stack) {
        CompoundTag tag = ItemCustomData.copy(stack);
        // An absent version reads as 0, so it is written as well.
        if (tag.getIntOr(TAG_DATA_VERSION, 0) != CURRENT_DATA_VERSION) {
            tag.putInt(TAG_DATA_VERSION, CURRENT_DATA_VERSION);
            ItemCustomData.replace(stack, tag);
        }
    }

    private static void putLongIfChanged(CompoundTag tag, String key, long value) {
        if (tag.get(key) == null || tag.getLongOr(key, 0L) != value) tag.putLong(key, value);
    }

    private static void putIntIfChanged(CompoundTag tag, String key, int value) {
        if (tag.get(key) == null || tag.getIntOr(key, 0) != value) tag.putInt(key, value);
    }

    private static void putStringIfChanged(CompoundTag tag, String key, String value) {
        // An absent key reads as "", so passing an empty string leaves the key absent.
        if (!Objects.equals(tag.getStringOr(key, ""), value)) tag.putString(key, value);
    }

    private static void putBooleanIfChanged(CompoundTag tag, String key, boolean value) {
        if (tag.get(key) == null || tag.getBooleanOr(key, false) != value) tag.putBoolean(key, value);
    }

    /**
     * Removes the four debug keys but keeps the fuel flag. The tag is written back only if a key
     * was actually removed.
     */
    private static void stripLegacyDebugData(ItemStack stack) {
        CompoundTag tag = ItemCustomData.copy(stack);
        boolean changed = false;
        if (tag.get(TAG_DEBUG_EXPLORED_CELLS) != null) {
            tag.remove(TAG_DEBUG_EXPLORED_CELLS);
            changed = true;
        }
        if (tag.get(TAG_DEBUG_TILE_COUNT) != null) {
            tag.remove(TAG_DEBUG_TILE_COUNT);
            changed = true;
        }
        if (tag.get(TAG_DEBUG_DIMENSION) != null) {
            tag.remove(TAG_DEBUG_DIMENSION);
            changed = true;
        }
        if (tag.get(TAG_DEBUG_SAMPLING_SUPPORTED) != null) {
            tag.remove(TAG_DEBUG_SAMPLING_SUPPORTED);
            changed = true;
        }
        if (changed) ItemCustomData.replace(stack, tag);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        // Unassigned maps (NO_MAP_ID) show a placeholder line instead of an id.
        long mapId = getMapId(stack);
        if (mapId > 0L) {
            lines.accept(Component.translatable("tooltip.mapamundi.map_id", mapId)
                    .withStyle(s -> s.withColor(0xAAAAAA)));
        } else {
            lines.accept(Component.translatable("tooltip.mapamundi.unassigned")
                    .withStyle(s -> s.withColor(0x555555)));
        }

        lines.accept(Component.translatable("tooltip.mapamundi.modules")
                .withStyle(s -> s.withColor(0x55FFFF)));
        // Installed modules come from WorldMapModules; an empty set prints a single "none" line.
        Set<MapModule> modules = WorldMapModules.getInstalled(stack);
        if (modules.isEmpty()) {
            lines.accept(Component.translatable("tooltip.mapamundi.modules.none")
                    .withStyle(s -> s.withColor(0x555555)));
        } else {
            // List installed modules in enum order.
            for (MapModule module : MapModule.values()) {
                if (modules.contains(module)) {
                    lines.accept(Component.literal("  • ")
                            .append(Component.translatable(module.itemTranslationKey()))
                            .withStyle(s -> s.withColor(0xAAAAAA)));
                }
            }
        }

        // Without an exploration limit, the fuel lines are replaced by one "unlimited" line.
        if (!MapamundiServerConfig.isExplorationLimited()) {
            lines.accept(Component.translatable("tooltip.mapamundi.exploration.unlimited")
                    .withStyle(s -> s.withColor(0x55FF55)));
            return;
        }

        // Shows the configured fuel item name and how many chunks each fuel item grants.
        lines.accept(Component.translatable(
                        "tooltip.mapamundi.exploration.fuel",
                        MapamundiServerConfig.fuelDisplayName(),
                        MapamundiServerConfig.CHUNKS_PER_FUEL_ITEM
                )
                .withStyle(s -> s.withColor(0xFFAA00)));
        // Uses only the cached flag on the stack, so the text can lag saved data by up to the
        // one-second sync interval.
        lines.accept(Component.translatable(isFuelExhausted(stack)
                        ? "tooltip.mapamundi.exploration.exhausted"
                        : "tooltip.mapamundi.exploration.available")
                .withStyle(s -> s.withColor(isFuelExhausted(stack) ? 0xFF5555 : 0x55FF55)));
    }
}
