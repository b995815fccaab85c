// Stand-in for the game's CreativeModeTab: a titled list of item stacks produced by a generator.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Runs the generator and returns the stacks in the order it gave them. */
    public List<ItemStack> getDisplayItems() {
        // The game's getDisplayItems returns the contents cached by the last buildContents call,
        // but this stub runs the generator again on each call.
        return buildContents(new ItemDisplayParameters(false));
    }

    public List<ItemStack> buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        // Unlike the game, which throws when the same stack is added twice to a tab, this stub
        // keeps duplicates and ignores the visibility argument.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (stack.isEmpty()) throw new IllegalStateException("The creative tab " + displayName.getString() + " was given an empty stack");
            if (stack.getCount() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
            items.add(stack);
        });
        return items;
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
