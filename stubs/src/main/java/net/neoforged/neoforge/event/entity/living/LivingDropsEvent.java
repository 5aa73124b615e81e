// Stand-in for NeoForge's LivingDropsEvent (not served): posted when a dead entity's drops would fall; canceling keeps them out of the world.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDropsEvent extends LivingEvent implements ICancellableEvent {
    public LivingDropsEvent(LivingEntity entity) { super(entity); }
}
