// Stand-in for the game's AbstractContainerMenu: slots and data slots of an open menu, clicks on them, and change sync to listeners (the client menu).
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    /** Upper bound on repeated quick moves of one click, against a quickMoveStack that never empties. */
    private static final int MAX_QUICK_MOVES = 64;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        lastData.add(0);
        return dataSlot;
    }

    public int getDataCount() { return dataSlots.size(); }

    public int getData(int index) { return dataSlots.get(index).get(); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

    // ---- sync ----

    /** Client side: a slot's stack as sent by the server. */
    public void setItem(int slotIndex, ItemStack stack) {
        if (slotIndex >= 0 && slotIndex < slots.size()) slots.get(slotIndex).set(stack);
    }

    /** Client side: a data slot's value as sent by the server. */
    public void setData(int dataIndex, int value) {
        if (dataIndex >= 0 && dataIndex < dataSlots.size()) dataSlots.get(dataIndex).set(value);
    }

    /** Sends every slot, data slot and carried change since the last call to the listeners. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : List.copyOf(listeners)) listener.slotChanged(this, i, copy.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (lastData.get(i) != value) {
                lastData.set(i, value);
                for (ContainerListener listener : List.copyOf(listeners)) listener.dataChanged(this, i, value);
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            for (ContainerListener listener : List.copyOf(listeners)) listener.carriedChanged(this, carried.copy());
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    /** Called when the menu closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            giveOrDrop(player, stack);
        }
    }

    // ---- clicks ----

    /** A click on a slot (index into {@link #slots}, or {@link #SLOT_CLICKED_OUTSIDE}). PICKUP: button 0 = left, 1 = right. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                // Capped at MAX_QUICK_MOVES repeats here; the game keeps repeating for as long as
                // the slot still holds the same item.
                for (int i = 0; i < MAX_QUICK_MOVES && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); i++) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case THROW -> {
                if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (!slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, thrown);
                player.drop(thrown, true, Prediction.SERVER_ONLY);
            }
            case SWAP -> {
                if (slotId < 0 || slotId >= slots.size()) return;
                int inventorySlot = button;
                // Any inventory slot 0-40 is accepted here. The game's swap only takes hotbar
                // slots 0-8 or the offhand slot 40 as the button. It also splits a stack too large
                // for the slot instead of moving it whole.
                if (inventorySlot < 0 || inventorySlot >= player.getInventory().getContainerSize()) return;
                Slot slot = slots.get(slotId);
                ItemStack fromInventory = player.getInventory().getItem(inventorySlot);
                ItemStack fromSlot = slot.getItem();
                if (!fromSlot.isEmpty() && !slot.mayPickup(player)) return;
                if (!fromInventory.isEmpty() && !slot.mayPlace(fromInventory)) return;
                player.getInventory().setItem(inventorySlot, fromSlot);
                slot.set(fromInventory);
            }
            default -> {
                // other click kinds are not modelled
            }
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                ItemStack dropped = button == 0 ? carried : carried.split(1);
                if (button == 0) carried = ItemStack.EMPTY;
                player.drop(dropped, true, Prediction.SERVER_ONLY);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                ItemStack taken = slot.remove(amount);
                carried = taken;
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = slot.remove(inSlot.getCount());
                    slot.set(carried);
                    carried = previous;
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int amount = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (amount > 0) {
                    ItemStack taken = slot.remove(amount);
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
        slot.setChanged();
    }

    /**
     * Moves as much of {@code stack} as possible into slots [start, end): first onto matching stacks, then into empty
     * slots that accept it; {@code stack} shrinks by what moved. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int count = end - start;
        if (stack.isStackable()) {
            for (int n = 0; n < count && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here) && slot.mayPlace(stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                    if (move > 0) {
                        stack.shrink(move);
                        here.grow(move);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Keeps filling empty slots until the stack runs out; the game's moveItemStackTo stops
        // after the first empty slot it fills.
        for (int n = 0; n < count && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (move > 0) {
                    slot.set(stack.split(move));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Empties {@code container} into the player's inventory; what does not fit is dropped. */
    protected void clearContainer(Player player, Container container) {
        boolean clientSide = player.level().isClientSide();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!clientSide && !stack.isEmpty()) giveOrDrop(player, stack);
        }
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        if (player.level().isClientSide()) return;
        if (player.isAlive()) player.getInventory().add(stack);
        if (!stack.isEmpty()) player.drop(stack, false, Prediction.SERVER_ONLY);
    }

    /** True while the block at the menu's position is {@code block} and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((Level level, BlockPos pos) -> {
            if (level.getBlockState(pos).getBlock() != block) return false;
            double dx = pos.getX() + 0.5D - player.getX();
            double dy = pos.getY() + 0.5D - player.getY();
            double dz = pos.getZ() + 0.5D - player.getZ();
            return dx * dx + dy * dy + dz * dz <= 64.0D;
        }, true);
    }
}
