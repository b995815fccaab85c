// Stand-in for the game's LocalPlayer: the client's view of its own player, copied from the server-side player each tick.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ServerPlayer source;

    public LocalPlayer(Minecraft minecraft, ServerPlayer source) {
        super(minecraft.level, source.getPlainName(), source.getUUID());
        this.minecraft = minecraft;
        this.source = source;
        syncFromServer();
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) level;
    }

    /** What the game's sync packets would bring: level, position, rotation, flags, health, inventory, open menu. */
    public void syncFromServer() {
        if (minecraft.level != null && level != minecraft.level) {
            setLevel(minecraft.level);
        }
        setPos(source.getX(), source.getY(), source.getZ());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        setShiftKeyDown(source.isShiftKeyDown());
        setInvisible(source.isInvisible());
        setHealth(source.getHealth());
        Inventory mine = getInventory();
        Inventory theirs = source.getInventory();
        int size = Math.min(mine.getContainerSize(), theirs.getContainerSize());
        for (int slot = 0; slot < size; slot++) {
            ItemStack serverStack = theirs.getItem(slot);
            if (!ItemStack.matches(mine.getItem(slot), serverStack)) {
                mine.setItem(slot, serverStack.copy());
            }
        }
        mine.setSelectedSlot(theirs.getSelectedSlot());
        syncOpenMenu();
    }

    private void syncOpenMenu() {
        if (containerMenu == inventoryMenu) {
            return;
        }
        AbstractContainerMenu serverMenu = source.containerMenu;
        if (serverMenu == null || serverMenu == source.inventoryMenu || serverMenu.containerId != containerMenu.containerId) {
            // The server closed the menu: the client drops it and its screen.
            containerMenu = inventoryMenu;
            if (minecraft.gui.screen() instanceof AbstractContainerScreen<?>) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        // What the server menu's broadcast would bring: changed slots, data slots and the carried stack.
        int slots = Math.min(serverMenu.slots.size(), containerMenu.slots.size());
        for (int index = 0; index < slots; index++) {
            ItemStack serverStack = serverMenu.slots.get(index).getItem();
            if (!ItemStack.matches(containerMenu.slots.get(index).getItem(), serverStack)) {
                containerMenu.setItem(index, serverStack.copy());
            }
        }
        int data = Math.min(serverMenu.getDataCount(), containerMenu.getDataCount());
        for (int index = 0; index < data; index++) {
            if (containerMenu.getData(index) != serverMenu.getData(index)) {
                containerMenu.setData(index, serverMenu.getData(index));
            }
        }
        if (!ItemStack.matches(containerMenu.getCarried(), serverMenu.getCarried())) {
            containerMenu.setCarried(serverMenu.getCarried().copy());
        }
    }

    /** Closing a container screen: the server-side player closes its menu, the client goes back to its inventory menu. */
    public void closeContainerOnServer() {
        if (source.containerMenu != source.inventoryMenu) {
            source.closeContainer();
        }
        containerMenu = inventoryMenu;
    }

    @Override
    public boolean isSpectator() {
        return source.isSpectator();
    }

    @Override
    public void sendOverlayMessage(Component message) {
        minecraft.gui.showOverlay(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.chat(message);
    }
}
