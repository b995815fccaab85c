// Stand-in for the game's GameRule: a named rule with a default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    public GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() { return id; }
    public T defaultValue() { return defaultValue; }

    /** Parses a rule value from text, typed after the default (used by the host and on load). */
    @SuppressWarnings("unchecked")
    public T parse(String text) {
        if (defaultValue instanceof Boolean) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("Expected true or false, got " + text);
            return (T) Boolean.valueOf(text);
        }
        if (defaultValue instanceof Integer) return (T) Integer.valueOf(text);
        return (T) text;
    }

    @Override public String toString() { return id; }
}
