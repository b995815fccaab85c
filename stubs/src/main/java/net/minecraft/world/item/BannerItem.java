// Stand-in for the game's BannerItem: a banner of one dye colour (no patterns here).
package net.minecraft.world.item;

public class BannerItem extends Item {
    private final DyeColor color;

    public BannerItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }
}
