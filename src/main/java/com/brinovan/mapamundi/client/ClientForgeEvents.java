/*
 * Runs the mod's per-tick client work and turns middle-clicks into temporary pings. After each
 * client tick it advances four sync and cache helpers, then refreshes the out-of-fuel warning for
 * the map in the main hand. It then drains queued presses of the two mod key mappings. A
 * middle-button press while no screen is open sends a ping packet to the server, but only when
 * server rules enable pings and a world map sits in the hotbar. The two static fields carry the
 * previous tick's main-hand map state, so the fuel warning fires on a change rather than on every
 * tick.
 */
package com.brinovan.mapamundi.client;

import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.client.map.ClientMapSync;
import com.brinovan.mapamundi.client.map.v3.ClientMapDataSync;
import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.client.ping.ClientTemporaryPingCache;
import com.brinovan.mapamundi.client.screen.MinimapSettingsScreen;
import com.brinovan.mapamundi.client.waypoint.ClientWaypointSync;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.network.packet.TemporaryPingActionPacket;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "mapamundi", value = Dist.CLIENT)
public final class ClientForgeEvents {
    /**
     * -1 stands for "no map held". The reset writes it back, so the next map seen always counts as
     * a changed map.
     */
    private static long lastMainHandMapId = -1L;
    private static boolean lastMainHandFuelExhausted;

    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientMapSync.tick();
        ClientMapDataSync.tick();
        ClientWaypointSync.tick();
        ClientTemporaryPingCache.tick();
        Minecraft minecraft = Minecraft.getInstance();
        updateMainHandFuelWarning(minecraft);
        // Each queued press is consumed even while a screen is open. Presses made then are
        // discarded, not replayed once the screen closes.
        while (ClientKeyMappings.OPEN_WORLD_MAP.consumeClick()) {
            if (minecraft.gui.screen() == null) {
                ClientScreenHooks.openFromHotbar();
            }
        }
        while (ClientKeyMappings.OPEN_MINIMAP_SETTINGS.consumeClick()) {
            if (minecraft.gui.screen() == null && minecraft.player != null) {
                minecraft.gui.setScreen(new MinimapSettingsScreen(null));
            }
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Reacts only to the press of the middle button. Releases and all other buttons pass
        // through untouched.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.gui.screen() != null || player == null || minecraft.level == null) {
            return;
        }
        if (!ClientServerRules.temporaryPingsEnabled() || !hasMapamundiInHotbar(player)) {
            return;
        }

        // The packet carries no data; the server decides what to ping.
        ClientNetworkSender.sendToServer(new TemporaryPingActionPacket());
        // Cancelling is reached only after the packet is sent. It keeps the default middle-click
        // handling from also acting on this press.
        event.setCanceled(true);
    }

    private static boolean hasMapamundiInHotbar(LocalPlayer player) {
        // Slots 0 to 8 are the hotbar. The offhand and the main inventory are not checked here.
        for (int slot = 0; slot < 9; slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.WORLD_MAP.get())) {
                return true;
            }
        }
        return false;
    }

    private static void updateMainHandFuelWarning(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Clearing the state when the rule does not apply means the next tick that does apply
        // treats the held map as new. For example, a held exhausted map warns again after
        // rejoining a world with limited exploration.
        if (player == null || minecraft.level == null || !MapamundiServerConfig.isExplorationLimited()) {
            resetMainHandFuelWarning();
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WorldMapItem)) {
            resetMainHandFuelWarning();
            return;
        }

        long mapId = WorldMapItem.getMapId(stack);
        boolean exhausted = WorldMapItem.isFuelExhausted(stack);
        boolean changedMap = mapId != lastMainHandMapId;
        boolean newlyExhausted = exhausted && !lastMainHandFuelExhausted;
        // Example: holding exhausted map 5 on the first tick gives a last id of -1, so the map
        // counts as changed and a warning is shown. On the next tick the id matches and the map
        // was already exhausted, so nothing is shown. Switching to exhausted map 7 warns again. If
        // map 5 gains fuel and then runs out again, newlyExhausted triggers another warning.
        if (exhausted && (changedMap || newlyExhausted)) {
            player.sendOverlayMessage(Component.translatable(
                    "message.mapamundi.exploration.out_of_fuel",
                    MapamundiServerConfig.fuelDisplayName()));
        }

        // The state is stored even when the map is not exhausted. That way a later exhaustion of
        // the same map is detected as newly exhausted.
        lastMainHandMapId = mapId;
        lastMainHandFuelExhausted = exhausted;
    }

    private static void resetMainHandFuelWarning() {
        lastMainHandMapId = -1L;
        lastMainHandFuelExhausted = false;
    }
}
