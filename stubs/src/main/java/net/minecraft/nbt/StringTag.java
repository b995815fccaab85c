// Stand-in for the game's StringTag: one string value, compared by value.
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value, "string tag value");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
