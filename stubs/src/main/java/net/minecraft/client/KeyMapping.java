// Stand-in for the game's KeyMapping: a named, rebindable key with a click queue; registered mappings can be found by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final List<Category> CATEGORIES = new ArrayList<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private int clickCount;
    private boolean down;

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

    public static void registerCategory(Category category) {
        if (!CATEGORIES.contains(category)) {
            CATEGORIES.add(category);
        }
    }

    public static List<Category> categories() {
        return List.copyOf(CATEGORIES);
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Collection<KeyMapping> all() {
        return List.copyOf(ALL.values());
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

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key != null && key.getValue() != -1 && key.equals(this.key);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return name + "=" + key.getValue();
    }

    /** A group of key mappings in the controls list, named by an id. */
    public record Category(Identifier id) {
        public String label() {
            return "key.category." + id.getNamespace() + "." + id.getPath();
        }
    }
}
