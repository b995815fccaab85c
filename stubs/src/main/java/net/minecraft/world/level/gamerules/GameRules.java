// Stand-in for the game's GameRules: the server's rule values (keep_inventory and show_death_messages).
package net.minecraft.world.level.gamerules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("show_death_messages", true);
    public static final List<GameRule<?>> ALL = List.of(KEEP_INVENTORY, SHOW_DEATH_MESSAGES);

    private final Map<GameRule<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }

    /** Internal hook: the rule with that id (or its camel-case form, e.g. keepInventory), or null. */
    public static GameRule<?> byId(String id) {
        for (GameRule<?> rule : ALL) if (rule.id().equals(id) || rule.id().replace("_", "").equalsIgnoreCase(id)) return rule;
        return null;
    }

    /** Internal hook: every rule as text, for the world file. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (GameRule<?> rule : ALL) tag.putString(rule.id(), String.valueOf(get(rule)));
        return tag;
    }

    /** Internal hook: reads what {@link #save()} wrote; unknown or bad values keep their default. */
    public void load(CompoundTag tag) {
        for (GameRule<?> rule : ALL) {
            String text = tag.getStringOr(rule.id(), null);
            if (text != null) {
                try {
                    setParsed(rule, text);
                } catch (RuntimeException ignored) {
                    // keeps the default
                }
            }
        }
    }

    private <T> void setParsed(GameRule<T> rule, String text) {
        set(rule, rule.parse(text));
    }
}
