// Stand-in for the serialization library's DynamicOps: how to build and read one data format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    /** The format's "nothing" value. */
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    /** Builds a list; the input list is not kept. */
    T createList(List<T> values);

    /** Builds a map with string keys in the given order; the input map is not kept. */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** A new map value: {@code map} (or an empty map when it is {@link #empty()}) with {@code key} set to {@code value}. */
    DataResult<T> mergeToMap(T map, String key, T value);

    /** Converts a value of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createIntArray(int[] values) {
        List<T> list = new ArrayList<>(values.length);
        for (int v : values) {
            list.add(createInt(v));
        }
        return createList(list);
    }

    default T createLongArray(long[] values) {
        List<T> list = new ArrayList<>(values.length);
        for (long v : values) {
            list.add(createLong(v));
        }
        return createList(list);
    }

    default T createByteArray(byte[] values) {
        List<T> list = new ArrayList<>(values.length);
        for (byte v : values) {
            list.add(createByte(v));
        }
        return createList(list);
    }

    default DataResult<int[]> getIntArray(T input) {
        return getList(input).flatMap(list -> {
            int[] out = new int[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) {
                    return DataResult.error(() -> "Not an int list: " + input);
                }
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(out);
        });
    }
}
