// Stand-in for ManasCore's RaceEvents (not served): the race event its race storage fires.
package io.github.manasmods.manascore.race.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.entity.LivingEntity;

public interface RaceEvents {
    /** The entity has evolved into a new race (after the former race's onRaceEvolution). */
    Event<RaceEvolution> EVOLVE_RACE = EventFactory.createEventResult();

    interface RaceEvolution { EventResult evolve(LivingEntity entity, ManasRaceInstance evolution); }
}
