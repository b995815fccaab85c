// Stand-in for the game's InventoryMenu: the player's own always-open menu over their inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Menu slots: 0-26 = inventory 9-35 (main rows), 27-35 = inventory 0-8 (hotbar), 36-39 = armour, 40 = offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int MAIN_START = 0;
    public static final int HOTBAR_START = 27;
    public static final int ARMOR_START = 36;

    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        // Unlike the game's InventoryMenu, this stub has no crafting slots, so its menu slot
        // numbers differ from the game's.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, Inventory.ARMOR_START + 3 - i, 8, 8 + i * 18));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Unlike the game, a shift-click here never moves armour into the armour slots.
        if (slotIndex < HOTBAR_START) moved = moveItemStackTo(stack, HOTBAR_START, ARMOR_START, false);
        else if (slotIndex < ARMOR_START) moved = moveItemStackTo(stack, MAIN_START, HOTBAR_START, false);
        else moved = moveItemStackTo(stack, MAIN_START, ARMOR_START, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
