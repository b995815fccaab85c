// Stand-in for the game's CompoundTag: named, typed NBT values in insertion order, compared by value.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /** Any map value of any format, converted to and from a CompoundTag. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            // With NbtOps as the target, the very same tag comes back, shared rather than copied,
            // while the game's codec encodes a copy.
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            // When the input is already a CompoundTag in NbtOps, it is returned as it is, so later
            // changes reach the source. The game's codec copies it instead.
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound
                    ? DataResult.success(compound)
                    : DataResult.error(() -> "Not a compound tag: " + tag);
        }

        @Override
        public String toString() {
            return "CompoundTag";
        }
    };

    private final Map<String, Tag> tags;

    public CompoundTag() {
        this.tags = new LinkedHashMap<>();
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    // ---- structure ----

    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        Objects.requireNonNull(key, "key");
        // A null value throws NullPointerException here, while the game's put throws
        // IllegalArgumentException.
        Objects.requireNonNull(value, "value for " + key);
        return tags.put(key, value);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    // ---- typed puts ----

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    // ---- typed gets (Optional: empty when absent or of another type) ----

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(n -> n.byteValue() != 0);
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    /** The stored compound, or a new empty one (not added to this tag). */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** The stored list, or a new empty one (not added to this tag). */
    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    // ---- codecs ----

    /** Decodes the value under {@code key} with {@code codec}; empty when absent or invalid. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        return codec.parse(NbtOps.INSTANCE, tag).result();
    }

    /** Encodes {@code value} with {@code codec} under {@code key}; throws IllegalStateException when it cannot. */
    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    // ---- value semantics ----

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
