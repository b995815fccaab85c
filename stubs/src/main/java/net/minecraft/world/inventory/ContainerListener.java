// Stand-in for the game's ContainerListener: told about slot and data changes found by broadcastChanges().
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slotIndex, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int dataIndex, int value);

    /** The stack held by the mouse changed. */
    default void carriedChanged(AbstractContainerMenu menu, ItemStack stack) {
    }
}
