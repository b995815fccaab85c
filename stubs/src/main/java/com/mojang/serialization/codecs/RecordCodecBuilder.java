// Stand-in for the serialization library's RecordCodecBuilder: builds a MapCodec from 1-4 named fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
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

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    private static <T> DataResult<T> chain(DataResult<T> first, java.util.function.Function<T, DataResult<T>> next) {
        return first.flatMap(next);
    }

    /** Combines the parts of records of type O. */
    public static final class Instance<O> implements Applicative<Mu<O>> {
        private Instance() {
        }

        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                                                                App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                                                                        App<Mu<O>, T3> t3, App<Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        /** A part that reads nothing and always gives {@code value}. */
        public <A> App<Mu<O>, A> point(A value) {
            return new RecordCodecBuilder<>(new Part<O, A>() {
                @Override
                <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                    return DataResult.success(value);
                }

                @Override
                <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                    return DataResult.success(prefix);
                }
            });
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

        @Override
        public <R, T1, T2> App<Mu<O>, R> ap2(BiFunction<T1, T2, R> function, App<Mu<O>, T1> a1, App<Mu<O>, T2> a2) {
            Part<O, T1> p1 = unbox(a1).part;
            Part<O, T2> p2 = unbox(a2).part;
            return new RecordCodecBuilder<>(new Part<O, R>() {
                @Override
                <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    return p1.decode(ops, map).flatMap(v1 ->
                            p2.decode(ops, map).map(v2 -> function.apply(v1, v2)));
                }

                @Override
                <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                    return chain(p1.encode(object, ops, prefix), m -> p2.encode(object, ops, m));
                }
            });
        }

        @Override
        public <R, T1, T2, T3> App<Mu<O>, R> ap3(Function3<T1, T2, T3, R> function, App<Mu<O>, T1> a1,
                                                 App<Mu<O>, T2> a2, App<Mu<O>, T3> a3) {
            Part<O, T1> p1 = unbox(a1).part;
            Part<O, T2> p2 = unbox(a2).part;
            Part<O, T3> p3 = unbox(a3).part;
            return new RecordCodecBuilder<>(new Part<O, R>() {
                @Override
                <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    return p1.decode(ops, map).flatMap(v1 ->
                            p2.decode(ops, map).flatMap(v2 ->
                                    p3.decode(ops, map).map(v3 -> function.apply(v1, v2, v3))));
                }

                @Override
                <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                    return chain(chain(p1.encode(object, ops, prefix), m -> p2.encode(object, ops, m)),
                            m -> p3.encode(object, ops, m));
                }
            });
        }

        @Override
        public <R, T1, T2, T3, T4> App<Mu<O>, R> ap4(Function4<T1, T2, T3, T4, R> function, App<Mu<O>, T1> a1,
                                                     App<Mu<O>, T2> a2, App<Mu<O>, T3> a3, App<Mu<O>, T4> a4) {
            Part<O, T1> p1 = unbox(a1).part;
            Part<O, T2> p2 = unbox(a2).part;
            Part<O, T3> p3 = unbox(a3).part;
            Part<O, T4> p4 = unbox(a4).part;
            return new RecordCodecBuilder<>(new Part<O, R>() {
                @Override
                <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    return p1.decode(ops, map).flatMap(v1 ->
                            p2.decode(ops, map).flatMap(v2 ->
                                    p3.decode(ops, map).flatMap(v3 ->
                                            p4.decode(ops, map).map(v4 -> function.apply(v1, v2, v3, v4)))));
                }

                @Override
                <T> DataResult<T> encode(O object, DynamicOps<T> ops, T prefix) {
                    return chain(chain(chain(p1.encode(object, ops, prefix), m -> p2.encode(object, ops, m)),
                            m -> p3.encode(object, ops, m)), m -> p4.encode(object, ops, m));
                }
            });
        }
    }
}
