// Stand-in for Tensura's TensuraSkillEvents (not served): Tensura's skill events; an interruptFalse() result stops the action.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface TensuraSkillEvents {
    /** A skill is about to be taken from the victim (Tensura's plundering abilities fire it; none are rebuilt here). */
    Event<SkillPlunder> SKILL_PLUNDER = EventFactory.createEventResult();
    /** A Tensura skill instance gains mastery: learning (negative mastery) or mastering; progress is the new mastery. */
    Event<SkillLearning> SKILL_LEARNING = EventFactory.createEventResult();

    interface SkillPlunder { EventResult plunder(Entity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> skill); }
    interface SkillLearning { EventResult learn(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> message, boolean learning, Changeable<Double> progress); }
}
