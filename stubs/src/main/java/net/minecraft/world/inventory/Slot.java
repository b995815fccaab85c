// Stand-in for the game's Slot: one container slot shown in a menu at a screen position.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** Index of this slot in its menu; set by AbstractContainerMenu.addSlot. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() { container.setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Puts up to {@code amount} of {@code stack} into this slot (merging with a matching stack); returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int room = getMaxStackSize(stack) - (here.isEmpty() ? 0 : here.getCount());
        int move = Math.min(Math.min(amount, stack.getCount()), room);
        if (move <= 0) return stack;
        if (here.isEmpty()) {
            set(stack.split(move));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(move);
            here.grow(move);
            set(here);
        }
        return stack;
    }
}
