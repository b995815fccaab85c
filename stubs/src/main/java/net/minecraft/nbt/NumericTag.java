// Stand-in for the game's NumericTag: the common face of the number tags.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
