/*
 * Finds world-map stacks in the local player's inventory and opens the world map screen for them.
 * openFromHotbar picks the selected slot first, then the first world map in the hotbar, and hands
 * that stack to openWorldMap. openWorldMap checks the map id, shows fuel and dimension-module
 * warnings, and then opens the screen. findAccessibleMap looks up a map with a given id in the
 * selected slot, then the hotbar, then the offhand. Every method reads the current Minecraft
 * instance and returns early, or returns an empty stack, when there is no player.
 */
package com.brinovan.mapamundi.client;

import com.brinovan.mapamundi.client.screen.WorldMapScreen;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ClientScreenHooks {
    private ClientScreenHooks() {
    }

    public static void openFromHotbar() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        ItemStack mapamundi = findMapamundiInHotbar(player);
        if (mapamundi.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.mapamundi.requires_hotbar"));
            return;
        }

        openWorldMap(mapamundi);
    }

    public static void openWorldMap(ItemStack mapamundi) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Stacks of any other item are ignored without a message.
        if (player == null || minecraft.level == null || !mapamundi.is(ModItems.WORLD_MAP.get())) {
            return;
        }

        long mapId = WorldMapItem.getMapId(mapamundi);
        // Ids of zero or less are treated as not yet assigned. The screen is not opened for them;
        // only a message is shown.
        if (mapId <= 0L) {
            player.sendOverlayMessage(Component.translatable("message.mapamundi.id_pending"));
            return;
        }

        // This warning does not block anything; the screen still opens with an exhausted map.
        if (MapamundiServerConfig.isExplorationLimited() && WorldMapItem.isFuelExhausted(mapamundi)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.mapamundi.exploration.out_of_fuel",
                    MapamundiServerConfig.fuelDisplayName()));
        }

        // Dimension-module warnings are also only informational and come before the screen is set.
        warnIfDimensionModuleMissing(mapamundi);
        minecraft.gui.setScreen(new WorldMapScreen(mapId));
    }

    public static boolean hasAccessibleMap(long mapId) {
        return !findAccessibleMap(mapId).isEmpty();
    }

    public static ItemStack findAccessibleMap(long mapId) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return ItemStack.EMPTY;
        }

        // The selected slot is checked first so the held map wins among duplicates. Example: if
        // slots 1 and 4 both hold map id 9 and slot 4 is selected, slot 4's stack is returned.
        int selectedSlot = player.getInventory().getSelectedSlot();
        ItemStack selected = player.getInventory().getItem(selectedSlot);
        if (matchesMap(selected, mapId)) {
            return selected;
        }

        for (int slot = 0; slot < 9; slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (matchesMap(candidate, mapId)) {
                return candidate;
            }
        }

        // The offhand is checked last. Slots of the main inventory beyond the hotbar are never
        // searched.
        ItemStack offhand = player.getOffhandItem();
        return matchesMap(offhand, mapId) ? offhand : ItemStack.EMPTY;
    }

    public static boolean isCurrentDimensionSupported(ItemStack mapamundi) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && DimensionModuleRules.canUseClient(mapamundi, minecraft.level.dimension().identifier());
    }

    public static void warnIfDimensionModuleMissing(ItemStack mapamundi) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        DimensionModuleRules.AccessState access =
                DimensionModuleRules.accessClient(mapamundi, minecraft.level.dimension().identifier());
        MapModule missing =
                DimensionModuleRules.missingModuleClient(mapamundi, minecraft.level.dimension().identifier());
        // DISABLED takes precedence over a missing module, so at most one message is shown. The
        // missing-module message names the module's item through its translation key.
        if (access == DimensionModuleRules.AccessState.DISABLED) {
            player.sendOverlayMessage(Component.translatable("message.mapamundi.dimension_module.disabled"));
        } else if (missing != null) {
            player.sendOverlayMessage(Component.translatable(
                    "message.mapamundi.dimension_module.missing",
                    Component.translatable(missing.itemTranslationKey())));
        }
    }

    private static boolean matchesMap(ItemStack stack, long mapId) {
        // The item check comes first, so getMapId is only read from world-map stacks.
        return stack.is(ModItems.WORLD_MAP.get()) && WorldMapItem.getMapId(stack) == mapId;
    }

    private static ItemStack findMapamundiInHotbar(LocalPlayer player) {
        // Unlike findAccessibleMap, this accepts any map id and never looks at the offhand.
        int selectedSlot = player.getInventory().getSelectedSlot();
        ItemStack selected = player.getInventory().getItem(selectedSlot);
        if (selected.is(ModItems.WORLD_MAP.get())) {
            return selected;
        }

        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.WORLD_MAP.get())) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }
}
