// Stand-in for the loader's client setup event (mod bus), posted last during loading.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    public FMLClientSetupEvent() {
    }
}
