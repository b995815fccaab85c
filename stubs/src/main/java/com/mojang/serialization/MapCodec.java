// Stand-in for the serialization library's MapCodec: encodes a value as entries of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Decodes from a map value of the format (entries not used by this codec are ignored). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T mapInput);

    /** Adds this value's entries to {@code prefixMap} (a map, or {@code ops.empty()}) and returns the new map. */
    public abstract <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefixMap);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
