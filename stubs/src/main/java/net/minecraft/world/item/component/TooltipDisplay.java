// Stand-in for the game's TooltipDisplay component: whether a stack's tooltip is hidden.
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
