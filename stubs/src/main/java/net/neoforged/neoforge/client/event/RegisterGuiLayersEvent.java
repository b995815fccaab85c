// Stand-in for the loader's HUD layer registration event (mod bus); the client draws the layers in the order kept here.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private static final List<Map.Entry<Identifier, GuiLayer>> LAYERS = new ArrayList<>();

    public RegisterGuiLayersEvent() {
    }

    /** Adds a layer drawn after (above) every layer registered so far. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        add(LAYERS.size(), id, layer);
    }

    private static synchronized void add(int index, Identifier id, GuiLayer layer) {
        for (Map.Entry<Identifier, GuiLayer> entry : LAYERS) {
            if (entry.getKey().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
        LAYERS.add(index, Map.entry(id, layer));
    }

    /** Every registered layer, bottom first. */
    public static synchronized List<Map.Entry<Identifier, GuiLayer>> layers() {
        return List.copyOf(LAYERS);
    }
}
