// Stand-in for the game's ClickType: the kinds of clicks on a menu slot.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    THROW
}
