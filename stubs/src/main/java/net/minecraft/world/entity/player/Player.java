// Stand-in for the game's Player: a named living entity with an inventory, its menus and message output.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Inventory slots of the armour pieces (feet, legs, chest, head) and of the offhand. */
    public static final int ARMOR_SLOT_START = 36;
    public static final int OFFHAND_SLOT = 40;

    private final String name;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public String getPlainName() { return name; }

    @Override public Component getName() { return Component.literal(name); }
    @Override public String getScoreboardName() { return name; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(OFFHAND_SLOT);
            case FEET -> inventory.getItem(ARMOR_SLOT_START);
            case LEGS -> inventory.getItem(ARMOR_SLOT_START + 1);
            case CHEST -> inventory.getItem(ARMOR_SLOT_START + 2);
            case HEAD -> inventory.getItem(ARMOR_SLOT_START + 3);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(OFFHAND_SLOT, stack);
            case FEET -> inventory.setItem(ARMOR_SLOT_START, stack);
            case LEGS -> inventory.setItem(ARMOR_SLOT_START + 1, stack);
            case CHEST -> inventory.setItem(ARMOR_SLOT_START + 2, stack);
            case HEAD -> inventory.setItem(ARMOR_SLOT_START + 3, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /** The equipment slot an inventory slot stands for, or null for plain storage. */
    public EquipmentSlot equipmentSlotOf(int slot) {
        if (slot == inventory.getSelectedSlot()) return EquipmentSlot.MAINHAND;
        if (slot == OFFHAND_SLOT) return EquipmentSlot.OFFHAND;
        if (slot >= ARMOR_SLOT_START && slot < OFFHAND_SLOT) {
            return new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}[slot - ARMOR_SLOT_START];
        }
        return null;
    }

    /** Drops a stack in front of the player (a little randomly when asked) as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty() || level == null) return null;
        ItemEntity entity = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        // The item gets no velocity here. In the game a random throw scatters it at a random speed
        // and a plain drop throws it along the look direction; this code only shifts a plain drop
        // 0.3 forward.
        if (!throwRandomly) {
            var look = getLookAngle();
            entity.setPos(getX() + look.x * 0.3, getEyeY() - 0.3, getZ() + look.z * 0.3);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, Prediction.SERVER_ONLY);
    }

    /** A message above the hotbar. */
    public void sendOverlayMessage(Component message) {
    }

    /** A chat message. */
    public void sendSystemMessage(Component message) {
    }
}
