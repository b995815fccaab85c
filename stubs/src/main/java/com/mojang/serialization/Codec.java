// Stand-in for the serialization library's Codec: encodes and decodes values through any DynamicOps.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * In the library, Codec's abstract methods are encode with a prefix and decode returning the value
 * paired with leftover input, and encodeStart and parse are built on them; here encodeStart and
 * parse are the abstract ones and there is no prefix or leftover.
 */
public interface Codec<A> {
    /** Encodes a value into a fresh value of the format. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    /** Decodes a value of the format. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    // ---- derived codecs ----

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }

            @Override
            public String toString() {
                return self + "[xmapped]";
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public String toString() {
                return self + "[comapFlatMapped]";
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T value = map.get(name);
                    if (value == null) {
                        return DataResult.error(() -> "No key " + name + " in " + map.keySet());
                    }
                    return self.parse(ops, value).mapError(e -> name + ": " + e);
                });
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                return self.encodeStart(ops, value).flatMap(v -> ops.mergeToMap(prefix, name, v));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    // ---- factories ----

    // ---- primitives ----

    Codec<String> STRING = new Primitive<>("String") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<int[]> INT_ARRAY = new Primitive<>("IntArray") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, int[] value) {
            return DataResult.success(ops.createIntArray(value));
        }

        @Override
        public <T> DataResult<int[]> parse(DynamicOps<T> ops, T input) {
            return ops.getIntArray(input);
        }
    };

    /** Base for the primitive codecs: gives them a readable name. */
    abstract class Primitive<A> implements Codec<A> {
        private final String name;

        protected Primitive(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
