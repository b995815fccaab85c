// Stand-in for the loader's death event (game bus), posted before a living entity dies; cancelling keeps it alive.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
    public LivingDeathEvent(LivingEntity entity) {
        super(entity);
    }
}
