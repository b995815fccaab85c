/*
 * Reads and writes an item stack's custom data component as a CompoundTag, so callers edit a
 * detached tag and write it back. mutate chains copy, the caller's edit and replace; replace
 * removes the component when the result is empty and skips the write when nothing changed.
 */
package com.brinovan.mapamundi.util;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemCustomData {
    private ItemCustomData() {
    }

    /**
     * A stack without the component yields a new empty tag, so callers never receive null.
     */
    public static CompoundTag copy(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null ? new CompoundTag() : customData.copyTag();
    }

    public static boolean has(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && !customData.copyTag().isEmpty();
    }

    public static void replace(ItemStack stack, CompoundTag tag) {
        CustomData currentData = stack.get(DataComponents.CUSTOM_DATA);
        if (tag == null || tag.isEmpty()) {
            if (currentData != null) {
                stack.remove(DataComponents.CUSTOM_DATA);
            }
            return;
        }

        // When the contents are equal, the set is skipped and the existing component stays in
        // place.
        if (currentData != null && currentData.copyTag().equals(tag)) {
            return;
        }

        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void mutate(ItemStack stack, Consumer<CompoundTag> mutator) {
        CompoundTag tag = copy(stack);
        mutator.accept(tag);
        replace(stack, tag);
    }
}
