// Stand-in for the game's LongArrayTag: an array of long, compared by content.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
