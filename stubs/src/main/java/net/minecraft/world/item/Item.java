// Stand-in for the game's Item: an item kind with its properties and the hooks subclasses override.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import java.util.function.Consumer;

public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final boolean blockDescriptionPrefix;
    private String descriptionId;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The registry id: from the properties when set, else looked up in the item registry (null when unregistered). */
    public Identifier getId() {
        if (id != null) return id.identifier();
        return BuiltInRegistries.ITEM.getKey(this);
    }

    /** "item.ns.path", or "block.ns.path" for items made with useBlockDescriptionPrefix(). */
    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier identifier = getId();
            String idPart = identifier == null ? "unregistered" : identifier.getNamespace() + "." + identifier.getPath().replace('/', '.');
            descriptionId = (blockDescriptionPrefix ? "block." : "item.") + idPart;
        }
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Called every server tick for each stack in a player's inventory. */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public void onCraftedBy(ItemStack stack, Player player) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        return false;
    }

    /** Whether swapping {@code oldStack} for {@code newStack} in hand replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    @Override
    public String toString() {
        Identifier identifier = getId();
        return identifier == null ? "unregistered_item" : identifier.toString();
    }

    /** Settings of an item: its id (set by the registering code), stack size and description prefix. */
    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private boolean blockDescriptionPrefix;

        public Properties() {
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1 || maxStackSize > 99) throw new IllegalArgumentException("Maximum stack size must be between 1 and 99");
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        /** Convenience for stand-in code: properties with the id minecraft:{@code path} or ns:path. */
        public static Properties of(Identifier id) {
            return new Properties().setId(ResourceKey.create(Registries.ITEM, id));
        }
    }

    /** What a tooltip may look at besides the stack; nothing is needed here. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }
}
