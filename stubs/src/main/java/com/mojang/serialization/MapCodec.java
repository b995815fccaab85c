// Stand-in for the serialization library's MapCodec: encodes a value as entries of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** Decodes from a map value of the format (entries not used by this codec are ignored). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T mapInput);

    /** Adds this value's entries to {@code prefixMap} (a map, or {@code ops.empty()}) and returns the new map. */
    public abstract <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefixMap);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return self.encode(value, ops, ops.emptyMap());
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.decode(ops, input);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T mapInput) {
                return self.decode(ops, mapInput).map(to);
            }

            @Override
            public <T> DataResult<T> encode(S value, DynamicOps<T> ops, T prefixMap) {
                return self.encode(from.apply(value), ops, prefixMap);
            }

            @Override
            public String toString() {
                return self + "[xmapped]";
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T mapInput) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<T> encode(A v, DynamicOps<T> ops, T prefixMap) {
                return prefixMap.equals(ops.empty()) ? DataResult.success(ops.emptyMap()) : DataResult.success(prefixMap);
            }

            @Override
            public String toString() {
                return "Unit";
            }
        };
    }
}
