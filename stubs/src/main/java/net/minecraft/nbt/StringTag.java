// Stand-in for the game's StringTag: one string value, compared by value.
package net.minecraft.nbt;

import java.util.Objects;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value, "string tag value");
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
