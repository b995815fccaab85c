// Stand-in for the game's SimpleContainer: a plain list of slots that reports changes through setChanged().
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A slot outside 0 to size-1 is ignored here, while the game's SimpleContainer lets the
        // list throw.
        if (slot < 0 || slot >= size) return;
        ItemStack value = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (!value.isEmpty() && value.getCount() > getMaxStackSize(value)) value.setCount(getMaxStackSize(value));
        items.set(slot, value);
        setChanged();
    }

    /**
     * setChanged does nothing here; the game's SimpleContainer passes each change on to its
     * registered listeners.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
