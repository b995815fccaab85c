// Stand-in for the game's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /**
     * This stub picks the tag type from the class of the boxed number (an Integer gives an
     * IntTag); the game's NbtOps makes a DoubleTag from any Number.
     */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        return new ListTag(values);
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public Tag createIntArray(int[] values) {
        return new IntArrayTag(values.clone());
    }

    @Override
    public Tag createLongArray(long[] values) {
        return new LongArrayTag(values.clone());
    }

    @Override
    public Tag createByteArray(byte[] values) {
        return new ByteArrayTag(values.clone());
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n
                ? DataResult.success(n.box().byteValue() != 0)
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(new ArrayList<>(list));
        }
        List<Tag> out = new ArrayList<>();
        if (input instanceof ByteArrayTag a) {
            for (byte v : a.getAsByteArray()) {
                out.add(ByteTag.valueOf(v));
            }
        } else if (input instanceof IntArrayTag a) {
            for (int v : a.getAsIntArray()) {
                out.add(IntTag.valueOf(v));
            }
        } else if (input instanceof LongArrayTag a) {
            for (long v : a.getAsLongArray()) {
                out.add(LongTag.valueOf(v));
            }
        } else {
            return DataResult.error(() -> "Not a list: " + input);
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> out = new LinkedHashMap<>();
            for (String key : compound.keySet()) {
                out.put(key, compound.get(key));
            }
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, String key, Tag value) {
        if (map instanceof EndTag) {
            CompoundTag tag = new CompoundTag();
            tag.put(key, value);
            return DataResult.success(tag);
        }
        if (map instanceof CompoundTag compound) {
            CompoundTag tag = new CompoundTag();
            for (String k : compound.keySet()) {
                tag.put(k, compound.get(k));
            }
            tag.put(key, value);
            return DataResult.success(tag);
        }
        return DataResult.error(() -> "mergeToMap called with not a map: " + map);
    }

    @Override
    public DataResult<int[]> getIntArray(Tag input) {
        if (input instanceof IntArrayTag a) {
            return DataResult.success(a.getAsIntArray().clone());
        }
        return DynamicOps.super.getIntArray(input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        if (input instanceof ByteTag t) {
            return outOps.createByte(t.value());
        }
        if (input instanceof ShortTag t) {
            return outOps.createShort(t.value());
        }
        if (input instanceof IntTag t) {
            return outOps.createInt(t.value());
        }
        if (input instanceof LongTag t) {
            return outOps.createLong(t.value());
        }
        if (input instanceof FloatTag t) {
            return outOps.createFloat(t.value());
        }
        if (input instanceof DoubleTag t) {
            return outOps.createDouble(t.value());
        }
        if (input instanceof StringTag t) {
            return outOps.createString(t.value());
        }
        if (input instanceof ByteArrayTag t) {
            return outOps.createByteArray(t.getAsByteArray());
        }
        if (input instanceof IntArrayTag t) {
            return outOps.createIntArray(t.getAsIntArray());
        }
        if (input instanceof LongArrayTag t) {
            return outOps.createLongArray(t.getAsLongArray());
        }
        if (input instanceof ListTag t) {
            List<U> out = new ArrayList<>(t.size());
            t.forEach(e -> out.add(convertTo(outOps, e)));
            return outOps.createList(out);
        }
        if (input instanceof CompoundTag t) {
            Map<String, U> out = new LinkedHashMap<>();
            for (String key : t.keySet()) {
                out.put(key, convertTo(outOps, t.get(key)));
            }
            return outOps.createMap(out);
        }
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
