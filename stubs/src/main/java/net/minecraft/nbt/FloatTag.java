// Stand-in for the game's FloatTag: one float value, compared by value.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
