// Stand-in for the loader's deferred registry reference: resolves to the registered value once registration ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unlike NeoForge's DeferredHolder, which implements both Holder and Supplier, this stub
 * implements only Supplier, so Holder methods such as value() are absent.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Identifier id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) {
            R found = BuiltInRegistries.byKey(registryKey).getValue(id);
            if (found == null) {
                throw new NullPointerException("Registry object not present: " + id);
            }
            value = (T) found;
        }
        return value;
    }

    public Identifier getId() {
        return id;
    }

    void bind(T registered) {
        this.value = registered;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeferredHolder<?, ?> holder && holder.registryKey.equals(registryKey) && holder.id.equals(id);
    }

    @Override
    public int hashCode() {
        return registryKey.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + registryKey + " / " + id + "}";
    }
}
