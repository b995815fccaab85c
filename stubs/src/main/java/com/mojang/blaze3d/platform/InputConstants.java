// Stand-in for the game's InputConstants: key identities (type + code) built from key events.
package com.mojang.blaze3d.platform;

import java.util.Objects;
import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    public enum Type {
        KEYSYM, SCANCODE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** One physical key or mouse button; equal when type and code are equal. */
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return "key." + type.name().toLowerCase() + "." + value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
