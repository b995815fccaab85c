// Stand-in for the game's ItemEntity: a dropped item stack; players walking over it pick it up.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    /** Items vanish after five minutes, as in the game. */
    public static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDefaultPickUpDelay();
    }

    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    @Override
    public Component getName() {
        return hasCustomName() ? getCustomName() : item.getHoverName();
    }

    /**
     * Unlike the game's ItemEntity, this tick applies no gravity or motion and merges no nearby
     * stacks. It also searches for touching players itself, where in the game the player's own
     * update does the touching.
     */
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (item.isEmpty() || age >= LIFETIME) {
            discard();
            return;
        }
        if (pickupDelay > 0 || level == null || level.isClientSide()) return;
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), p -> p.isAlive() && !p.isSpectator())) {
            playerTouch(player);
            if (isRemoved()) return;
        }
    }

    /** Moves as much of the stack as fits into the player's inventory. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || item.isEmpty()) return;
        int before = item.getCount();
        ItemStack moving = item.copy();
        boolean added = player.getInventory().add(moving);
        if (added && !moving.isEmpty() && moving.getCount() == before) moving = ItemStack.EMPTY;
        item = moving;
        if (item.isEmpty()) discard();
    }
}
