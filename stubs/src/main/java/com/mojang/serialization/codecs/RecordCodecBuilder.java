// Stand-in for the serialization library's RecordCodecBuilder: builds a MapCodec from 1-4 named fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/** One part of a record: how to decode an F from a map, and how to write O's share of the map. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Part<O, F> part;

    private RecordCodecBuilder(Part<O, F> part) {
        this.part = part;
    }

    /** The type-constructor marker of builders for records of type O. */
    public static final class Mu<O> implements K1 {
        private Mu() {
        }
    }

    private abstract static class Part<O, F> {
        abstract <T> DataResult<F> decode(DynamicOps<T> ops, T map);

        abstract <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    /** A single field: {@code codec} reads it, {@code getter} picks it out of the record when writing. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new Part<O, F>() {
            @Override
            <T> DataResult<F> decode(DynamicOps<T> ops, T map) {
                return codec.decode(ops, map);
            }

            @Override
            <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                return codec.encode(getter.apply(object), ops, prefix);
            }
        });
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> built = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T mapInput) {
                return built.part.decode(ops, mapInput);
            }

            @Override
            public <T> DataResult<T> encode(O value, DynamicOps<T> ops, T prefixMap) {
                return built.part.encode(value, ops, prefixMap);
            }

            @Override
            public String toString() {
                return "RecordCodec";
            }
        };
    }

    /** Combines the parts of records of type O. */
    public static final class Instance<O> implements Applicative<Mu<O>> {
        private Instance() {
        }

        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        @Override
        public <R, T1> App<Mu<O>, R> ap1(Function<T1, R> function, App<Mu<O>, T1> a1) {
            Part<O, T1> p1 = unbox(a1).part;
            return new RecordCodecBuilder<>(new Part<O, R>() {
                @Override
                <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    return p1.decode(ops, map).map(function);
                }

                @Override
                <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                    return p1.encode(object, ops, prefix);
                }
            });
        }
    }
}
