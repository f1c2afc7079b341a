// Stand-in for NeoForge's LivingHealEvent (cancellable): only what lovsplayer calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingHealEvent extends LivingEvent implements ICancellableEvent {

    public LivingHealEvent(LivingEntity entity, float amount) {
        super(entity);
    }

}
