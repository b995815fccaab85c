// Stand-in for the game's player Inventory: 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Inventory implements Container {
    public static final int HOTBAR_SIZE = 9;
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int SIZE = 41;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < HOTBAR_SIZE;
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }

    @Override
    public int getContainerSize() { return SIZE; }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= SIZE) return;
        items.set(slot, stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack);
        setChanged();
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
    public void setChanged() {
        timesChanged++;
    }

    /**
     * Puts {@code stack} into the inventory: first onto matching stacks (selected slot, offhand, then slots 0-35),
     * then into the first empty slot among 0-35. The given stack shrinks by what fitted. True when all of it fitted.
     */
    public boolean add(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        List<Integer> order = new ArrayList<>();
        order.add(selected);
        order.add(SLOT_OFFHAND);
        for (int i = 0; i < MAIN_SIZE; i++) if (i != selected) order.add(i);
        for (int slot : order) {
            if (stack.isEmpty()) break;
            ItemStack here = items.get(slot);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int move = Math.min(stack.getCount(), getMaxStackSize(stack));
                items.set(slot, stack.split(move));
            }
        }
        setChanged();
        // True only when the whole stack fitted; the game's Inventory.add returns true as soon as
        // any part of it fitted.
        return stack.isEmpty();
    }

    /** Saves the non-empty slots as a list of compounds, each with a "Slot" byte and the stack. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = stack.save();
            // Written as an int slot 0-40 here; the game writes "Slot" as a byte, and it does not
            // number armour and offhand 36-40 in this list.
            tag.putInt("Slot", i);
            list.add(tag);
        }
        return list;
    }

    /** Clears the inventory and loads the slots saved by {@link #save()}. */
    public void load(ListTag list) {
        Collections.fill(items, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            int slot = tag.getIntOr("Slot", -1);
            if (slot < 0 || slot >= SIZE) continue;
            ItemStack stack = ItemStack.load(tag);
            if (!stack.isEmpty()) items.set(slot, stack);
        }
        setChanged();
    }
}
