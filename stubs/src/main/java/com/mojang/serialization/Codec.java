// Stand-in for the serialization library's Codec: encodes and decodes values through any DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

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

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> self.encodeStart(ops, (A) a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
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

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T value = map.get(name);
                    if (value == null) {
                        return DataResult.success(Optional.empty());
                    }
                    return self.parse(ops, value).map(Optional::of);
                });
            }

            @Override
            public <T> DataResult<T> encode(Optional<A> value, DynamicOps<T> ops, T prefix) {
                if (value.isEmpty()) {
                    return DataResult.success(prefix);
                }
                return self.encodeStart(ops, value.get()).flatMap(v -> ops.mergeToMap(prefix, name, v));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    /**
     * A codec for a type family: the map's {@code typeKey} entry is decoded with this codec, and the
     * rest of the map with the MapCodec that {@code codec} picks for that type.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) {
                        return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + map.keySet());
                    }
                    return self.parse(ops, typeValue).flatMap(t -> {
                        MapCodec<? extends E> sub = codec.apply(t);
                        if (sub == null) {
                            return DataResult.error(() -> "No codec for type " + t);
                        }
                        return sub.decode(ops, input).map(e -> (E) e);
                    });
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E value, DynamicOps<T> ops, T prefix) {
                A t = type.apply(value);
                MapCodec<E> sub = (MapCodec<E>) codec.apply(t);
                if (sub == null) {
                    return DataResult.error(() -> "No codec for type " + t);
                }
                return self.encodeStart(ops, t)
                        .flatMap(typeValue -> ops.mergeToMap(prefix, typeKey, typeValue))
                        .flatMap(withType -> sub.encode(value, ops, withType));
            }
        }.codec();
    }

    // ---- factories ----

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>(value.size());
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) {
                        return r;
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        DataResult<A> r = element.parse(ops, list.get(i));
                        if (r.isError()) {
                            int index = i;
                            return r.mapError(e -> "[" + index + "]: " + e).map(a -> null);
                        }
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new java.util.LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError() || v.isError()) {
                        return DataResult.error(() -> "Cannot encode map entry " + e);
                    }
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new java.util.LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (k.isError()) {
                            return k.map(x -> null);
                        }
                        if (v.isError()) {
                            return v.mapError(m -> e.getKey() + ": " + m).map(x -> null);
                        }
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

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

    Codec<Boolean> BOOL = new Primitive<>("Bool") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Byte> BYTE = new Primitive<>("Byte") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Byte value) {
            return DataResult.success(ops.createByte(value));
        }

        @Override
        public <T> DataResult<Byte> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }
    };

    Codec<Short> SHORT = new Primitive<>("Short") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Short value) {
            return DataResult.success(ops.createShort(value));
        }

        @Override
        public <T> DataResult<Short> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }
    };

    Codec<Integer> INT = new Primitive<>("Int") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createInt(value));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Primitive<>("Long") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long value) {
            return DataResult.success(ops.createLong(value));
        }

        @Override
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<Float> FLOAT = new Primitive<>("Float") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float value) {
            return DataResult.success(ops.createFloat(value));
        }

        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Double> DOUBLE = new Primitive<>("Double") {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double value) {
            return DataResult.success(ops.createDouble(value));
        }

        @Override
        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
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
