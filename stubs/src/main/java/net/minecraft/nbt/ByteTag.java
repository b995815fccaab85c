// Stand-in for the game's ByteTag: one byte value, compared by value.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    /**
     * This makes a new tag on each call, while the game caches one tag per byte.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    @Override
    public ByteTag copy() {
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
