/*
 * On login and on every dimension change, pushes the server rules to the player and then, if the
 * player carries a world map, checks that map against the current dimension and warns in chat.
 * Both handlers follow the same two steps in the same order: rules first, then the check. The
 * check sends at most one message, either that the dimension is disabled for the map or that a
 * named module is missing.
 */
package com.brinovan.mapamundi.event;

import com.brinovan.mapamundi.config.ServerRulesSync;
import com.brinovan.mapamundi.module.DimensionModuleRules;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "mapamundi")
public final class DimensionModuleEvents {
    private DimensionModuleEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof pattern limits the work to server-side player objects. Any other entity
        // type is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerRulesSync.send(player);
            warnIfDimensionUnsupported(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerRulesSync.send(player);
            warnIfDimensionUnsupported(player);
        }
    }

    /**
     * The disabled notice takes precedence and returns early. A player holding no world map gets
     * no message at all.
     */
    private static void warnIfDimensionUnsupported(ServerPlayer player) {
        ItemStack map = findActiveMap(player);
        if (map.isEmpty()) return;
        DimensionModuleRules.AccessState access = DimensionModuleRules.accessServer(map, player.level().dimension());
        if (access == DimensionModuleRules.AccessState.DISABLED) {
            player.sendSystemMessage(Component.translatable("message.mapamundi.dimension_module.disabled"));
            return;
        }
        // A null result means nothing is reported as missing, so no message is sent.
        MapModule missing = DimensionModuleRules.missingModuleServer(map, player.level().dimension().identifier());
        if (missing != null) {
            player.sendSystemMessage(Component.translatable("message.mapamundi.dimension_module.missing",
                    Component.translatable(missing.itemTranslationKey())));
        }
    }

    /**
     * Searches the selected slot first, then hotbar slots 0 to 8 in order, then the off-hand, and
     * returns the first world map found. For example, with maps in slots 2 and 5 and slot 5
     * selected, the slot 5 stack is returned. When nothing matches it returns ItemStack.EMPTY
     * rather than null, which the caller tests with isEmpty.
     */
    private static ItemStack findActiveMap(ServerPlayer player) {
        int selected = player.getInventory().getSelectedSlot();
        ItemStack selectedStack = player.getInventory().getItem(selected);
        if (selectedStack.is(ModItems.WORLD_MAP.get())) return selectedStack;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.WORLD_MAP.get())) return stack;
        }
        ItemStack offhand = player.getOffhandItem();
        return offhand.is(ModItems.WORLD_MAP.get()) ? offhand : ItemStack.EMPTY;
    }
}
