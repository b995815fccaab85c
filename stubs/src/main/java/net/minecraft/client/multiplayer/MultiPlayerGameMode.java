// Stand-in for the game's MultiPlayerGameMode: sends the player's menu clicks to the server-side player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A menu button (e.g. the table's copy button): runs clickMenuButton on the server menu with that id. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = minecraft.getServerPlayer();
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId || !menu.stillValid(player)) {
            return;
        }
        if (menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** A slot click (slot -999 = outside the panel); shift makes it a quick move. */
    public void handleContainerClick(int containerId, int slotId, int button, boolean quickMove) {
        ServerPlayer player = minecraft.getServerPlayer();
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) {
            return;
        }
        menu.clicked(slotId, button, quickMove ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
        menu.broadcastChanges();
    }
}
