// Stand-in for the loader's key mapping registration event (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping.Category> CATEGORIES = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping mapping) {
        KeyMapping.registerMapping(mapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        synchronized (CATEGORIES) {
            if (CATEGORIES.contains(category)) {
                throw new IllegalArgumentException("Key mapping category " + category + " is already registered");
            }
            CATEGORIES.add(category);
        }
    }
}
