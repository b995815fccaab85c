// Stand-in for the game's DataComponentType: the key of one kind of item-stack component.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** Values stored under a type are compared with equals; {@code codec()} (may be null) saves them. */
public final class DataComponentType<T> {
    private final Identifier id;
    private final Codec<T> codec;

    public DataComponentType(Identifier id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public Identifier id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
