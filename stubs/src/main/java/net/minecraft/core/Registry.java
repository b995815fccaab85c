// Stand-in for the game's Registry: values by Identifier, in registration order.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Registers a value; throws IllegalStateException when the id or the value is already there. */
    Holder.Reference<T> register(Identifier id, T value);

    /** The value with that id, or null. */
    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    boolean containsKey(Identifier id);

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    default Optional<ResourceKey<T>> getResourceKey(T value) {
        Identifier id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key(), id));
    }

    /** Ids in registration order. */
    Set<Identifier> keySet();

    Stream<T> stream();

    int size();

    /** Encodes a value as its id. */
    default Codec<T> byNameCodec() {
        Registry<T> self = this;
        return Identifier.CODEC.flatXmap(
                id -> {
                    T value = self.getValue(id);
                    return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + self.key() + ": " + id);
                },
                value -> {
                    Identifier id = self.getKey(value);
                    return id != null ? DataResult.success(id) : DataResult.error(() -> "Unknown registry element in " + self.key() + ": " + value);
                });
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(id, value);
        return value;
    }
}
