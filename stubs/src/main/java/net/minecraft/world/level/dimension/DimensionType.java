// Stand-in for the game's DimensionType: a dimension's build height and whether it has a ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, false);
    public static final DimensionType NETHER = new DimensionType(0, 256, true);
    public static final DimensionType END = new DimensionType(0, 256, false);

    /** One past the highest block y. */
    public int maxY() { return minY + height; }
}
