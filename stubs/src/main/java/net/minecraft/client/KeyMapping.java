// Stand-in for the game's KeyMapping: a named, rebindable key with a click queue; registered mappings can be found by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
    }

    /** Adds a mapping to the registered set (what the key-mapping registration event does). */
    public static void registerMapping(KeyMapping mapping) {
        ALL.put(mapping.name, mapping);
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** A key press with no screen open: every registered mapping bound to that key gets a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.click();
            }
        }
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key != null && key.getValue() != -1 && key.equals(this.key);
    }

    @Override
    public String toString() {
        return name + "=" + key.getValue();
    }

    /** A group of key mappings in the controls list, named by an id. */
    public record Category(Identifier id) {
    }
}
