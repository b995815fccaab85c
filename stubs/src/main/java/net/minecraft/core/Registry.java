// Stand-in for the game's Registry: values by Identifier, in registration order.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.Set;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Registers a value; throws IllegalStateException when the id or the value is already there. */
    Holder.Reference<T> register(Identifier id, T value);

    /** The value with that id, or null. */
    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(Identifier id);

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    /** Ids in registration order. */
    Set<Identifier> keySet();
}
